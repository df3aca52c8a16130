// Hooks the card screen (ContentView) calls in its two web views.
// calculateMenu(fontPercent, query): after each page load, with the stored text size and the screen's query string.
// changeFontSize(fontPercent): when the user picks another text size.
function changeFontSize(percent) {
    document.body.style.fontSize = percent + '%';
}

function calculateMenu(percent, query) {
    changeFontSize(percent);
    document.body.setAttribute('data-query', query || '');
}
