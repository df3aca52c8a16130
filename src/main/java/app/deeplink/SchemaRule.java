/*
 * Pairs an input and output URL pattern. rewrite returns the input pattern's substitution into the
 * output pattern when the input matches, and null otherwise.
 */
package app.deeplink;

import pattern.UrlPattern;

public final class SchemaRule {
    private final UrlPattern inputPattern;
    private final UrlPattern outputPattern;

    public SchemaRule(UrlPattern inputPattern, UrlPattern outputPattern) {
        this.inputPattern = inputPattern;
        this.outputPattern = outputPattern;
    }

    public final String rewrite(String schema) {
        if (inputPattern.matches(schema)) {
            return inputPattern.substitute(outputPattern);
        }
        return null;
    }
}
