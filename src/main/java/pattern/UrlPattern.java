package pattern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URL template whose "{name}" parts capture text, e.g. "guide/{id}". matches() keeps the
 * captures of the last successful match, and substitute() writes them into another template,
 * e.g. "showguide://{id}".
 */
public class UrlPattern {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)\\}");

    private final String template;
    private final Pattern regex;
    private final List<String> names = new ArrayList<>();
    private final HashMap<String, String> captures = new HashMap<>();

    public UrlPattern(String template) {
        this.template = template;
        StringBuilder sb = new StringBuilder();
        Matcher m = PLACEHOLDER.matcher(template);
        int last = 0;
        while (m.find()) {
            // Literal text is quoted so characters such as "." or "?" in the template match
            // themselves. Each placeholder becomes a lazy group, numbered in template order.
            sb.append(Pattern.quote(template.substring(last, m.start()))).append("(.*?)");
            names.add(m.group(1));
            last = m.end();
        }
        // Example: "guide/{id}" becomes a quoted "guide/" and one group, so "guide/42" captures id
        // = "42".
        sb.append(Pattern.quote(template.substring(last)));
        this.regex = Pattern.compile(sb.toString());
    }

    /**
     * The whole text must match the template.
     */
    public boolean matches(String text) {
        Matcher m = regex.matcher(text);
        if (!m.matches()) {
            return false;
        }
        // A failed match leaves the previous captures in place. A name used twice keeps the later
        // group's text.
        captures.clear();
        for (int i = 0; i < names.size(); i++) {
            captures.put(names.get(i), m.group(i + 1));
        }
        return true;
    }

    /**
     * The output template with each "{name}" replaced by this pattern's capture of that name; a
     * name this pattern did not capture stays as written.
     */
    public String substitute(UrlPattern output) {
        Matcher m = PLACEHOLDER.matcher(output.template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = captures.get(m.group(1));
            // quoteReplacement makes "$" and "\" in a capture copy literally instead of acting as
            // group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
