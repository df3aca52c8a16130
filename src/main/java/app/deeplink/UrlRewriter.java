/*
 * Rewrites URLs that start with a base URL by passing the remainder through a list of schema
 * rules. The first rule that returns a non-null result wins, and URLs with no matching rule come
 * back unchanged. Companion.create builds the rules from entries holding "url" and "schema"
 * values.
 */
package app.deeplink;

import java.util.HashMap;
import java.util.List;

import r1.SchemaEntry;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;
import pattern.UrlPattern;

public final class UrlRewriter {
    private final String baseUrl;
    private final SchemaRule[] schemas;

    public static final Companion Companion = new Companion(null);

    public UrlRewriter(String baseUrl, SchemaRule[] rules) {
        this.baseUrl = baseUrl;
        this.schemas = rules;
    }

    public final String rewriteUrl(String url) {
        String it;
        String s;
        // The prefix check ignores case, but the remainder is taken by length, so it keeps its
        // original case.
        if (StringsKt.startsWith(url, this.baseUrl, true)) {
            String substring = url.substring(this.baseUrl.length());
            SchemaRule[] schemaRuleArr = this.schemas;
            int index = 0;
            int count = schemaRuleArr.length;
            // Tries the rules in array order and stops at the first non-null rewrite.
            while (true) {
                if (index >= count) {
                    s = null;
                    break;
                }
                SchemaRule schemaRule = schemaRuleArr[index];
                it = schemaRule.rewrite(substring);
                if (it != null) {
                    s = it;
                    break;
                }
                index++;
            }
            it = s;
            return it != null ? it : url;
        }
        return url;
    }

    public static final class Companion {
        private Companion() {}

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        /**
         * Each entry's "url" value becomes the input pattern and its "schema" value the output
         * pattern. String.valueOf turns a missing value into the text "null".
         */
        public final UrlRewriter create(String baseUrl, List<? extends SchemaEntry> schemaList) {
            SchemaRule[] rules = new SchemaRule[schemaList.size()];
            int i = 0;
            int length = rules.length;
            while (i < length) {
                int it = i;
                HashMap<String, SchemaEntry> values = schemaList.get(it).getValues();
                rules[it] = new SchemaRule(new UrlPattern(String.valueOf(values.get("url"))), new UrlPattern(String.valueOf(values.get("schema"))));
                ++i;
            }
            return new UrlRewriter(baseUrl, rules);
        }
    }
}
