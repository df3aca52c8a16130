package app.session;

/**
 * Receives the project and news parts of a session answer (either may be null).
 */
public interface SessionObserver {
    void applySessionData(ProjectInfo project, NewsInfo news);
}
