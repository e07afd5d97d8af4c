package com.calvodex.apminsight.agent.trackers.db;

/**
 * Replaces the literal values of a SQL statement with '?', so statements that differ only in
 * their values read the same: quoted strings ('it''s' included) and numbers that are not part of
 * a name. E.g. "select * from t where id = 42 and name = 'x'" gives
 * "select * from t where id = ? and name = ?". Double-quoted and backquoted names are kept.
 */
public class QueryLiteralRemover {

    public static String removeLiterals(String sql) {
        if (sql == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(sql.length());
        int length = sql.length();
        int i = 0;
        while (i < length) {
            char c = sql.charAt(i);
            if (c == '\'') {
                // A doubled quote inside the string is an escaped quote.
                i++;
                while (i < length) {
                    if (sql.charAt(i) == '\'') {
                        if (i + 1 < length && sql.charAt(i + 1) == '\'') {
                            i += 2;
                            continue;
                        }
                        break;
                    }
                    i++;
                }
                i++;
                result.append('?');
            } else if (c == '"' || c == '`') {
                int end = sql.indexOf(c, i + 1);
                end = end < 0 ? length : end + 1;
                result.append(sql, i, end);
                i = end;
            } else if (Character.isDigit(c) && (i == 0 || !isNamePart(sql.charAt(i - 1)))) {
                while (i < length && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
                    i++;
                }
                result.append('?');
            } else {
                result.append(c);
                i++;
            }
        }
        return result.toString();
    }

    private static boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.';
    }
}
