/*
 * Classifies a SQL string by matching it against one regular expression per statement kind, and
 * returns the operation and the table or object it names; it also normalises SQL text for
 * reporting. getQueryInfo tries the constants in declaration order and stops at the first whose
 * pattern finds a match, letting that constant's createQueryInfo pick the groups. standardizeQuery
 * truncates, collapses whitespace and removes block comments, then optionally strips quote
 * characters from the identifier part of the statement.
 */
package com.calvodex.apminsight.agent.trackers.db;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum QueryParser {

    /**
     * For "select * from users where id = 1", group 2 is "select" and group 4 is "users"; the name
     * stops at whitespace, a comma, a parenthesis or a semicolon.
     */
    DML("^(\\s|\\t|\\n)*(select|delete).*?\\s+(from)\\s+([^\\s,();]*).*") {
        @Override
        protected QueryInfo createQueryInfo(Matcher m) {
            return new QueryInfo(m.group(), m.group(2), m.group(4));
        }
    },
    /**
     * For "INSERT INTO orders(id) values (?)", group 4 is "orders" because the name stops at the
     * opening parenthesis.
     */
    DML_INSERT("^(\\s|\\t|\\n)*(insert)\\s+(into)\\s+([^\\s,(;]*).*") {
        @Override
        protected QueryInfo createQueryInfo(Matcher m) {
            return new QueryInfo(m.group(), m.group(2), m.group(4));
        }
    },
    DML_UPDATE("^(\\s|\\t|\\n)*(update)\\s+([^\\s,(;]*).*") {
        @Override
        protected QueryInfo createQueryInfo(Matcher m) {
            return new QueryInfo(m.group(), m.group(2), m.group(3));
        }
    },
    /**
     * Group 3 here is the object kind, such as "table", not the object's name.
     */
    DDL("^(\\s|\\t|\\n)*(create|drop)\\s+(procedure|database|table).*") {
        @Override
        protected QueryInfo createQueryInfo(Matcher m) {
            return new QueryInfo(m.group(), m.group(2), m.group(3));
        }
    },
    ALTER("^(\\s|\\t|\\n)*(alter)\\s+([^\\s]*).*") {
        @Override
        protected QueryInfo createQueryInfo(Matcher m) {
            return new QueryInfo(m.group(), m.group(2), m.group(3));
        }
    },
    DML_PROC("^(\\s|\\t|\\n)*(call|execute)\\s+([^\\s(,]*).*") {
        @Override
        protected QueryInfo createQueryInfo(Matcher m) {
            return new QueryInfo(m.group(), m.group(2), m.group(3));
        }
    },
    ;

    private final Pattern p;

    QueryParser(String pattern) {
        // CASE_INSENSITIVE lets upper-case keywords match and DOTALL lets the trailing .* run
        // across newlines; without MULTILINE, the ^ anchors only at the start of the whole input.
        p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    protected QueryInfo createQueryInfo(Matcher m) {
        return null;
    }

    private Pattern getQueryPattern() {
        return this.p;
    }

    /**
     * Returns null, after a TRACE log of the SQL, when no pattern matches, for example for a
     * statement starting with "merge".
     */
    public static QueryInfo getQueryInfo(String sql) {
        for (QueryParser qP : EnumSet.allOf(QueryParser.class)) {
            Matcher m = qP.getQueryPattern().matcher(sql);
            if (m.find()) {
                return qP.createQueryInfo(m);
            }
        }
        JavaAgent.logger.log(Level.TRACE,"SQL: {}",sql);
        return null;
    }

    private static final Pattern TAB_NEWLINE = Pattern.compile("[\\t\\n]+");
    private static final Pattern MULTI_SPACE = Pattern.compile("\\s+");
    private static final Pattern BLOCK_COMMENT = Pattern.compile("/\\*[^*]*+\\*++(?:[^/*][^*]*+\\*++)*+/");

    public static String standardizeQuery(String query, boolean shouldRemoveQueryLiterals) {
        if (StringUtils.isEmptyString(query)) {
            return query;
        }
        query = StringUtils.truncateString(query, SequenceSpace.SEQUENCE_BOOK.get().getConfig().getMaxDbQueryLength());
        query = TAB_NEWLINE.matcher(query).replaceAll(" ");
        // Adding a space after every comma before whitespace is collapsed turns both "a,b" and "a,
        // b" into "a, b".
        query = query.replace(",", ", ");
        query = MULTI_SPACE.matcher(query).replaceAll(" ");
        query = BLOCK_COMMENT.matcher(query).replaceAll("");
        if (shouldRemoveQueryLiterals) {
            return splitQuerybyIdentifier(query);
        }
        return query;
    }

    /**
     * Removes backticks and double quotes only from the part before the keyword that starts the
     * values (" where ", " values" or " set "), so quoted text after it stays intact: select "a"
     * from "t" where x = "b" becomes select a from t where x = "b". For create, drop or alter
     * table, every such quote is removed. If the split keyword is absent, the query is returned
     * unchanged.
     */
    private static String splitQuerybyIdentifier(String standardizedQuery) {
        String splitted_joined_query = "";
        String lowercasedQuery = standardizedQuery.toLowerCase();        
        int split_index = -1;
        if(lowercasedQuery.contains("insert into")){      
            split_index = lowercasedQuery.indexOf(" values");
        }
        else if(lowercasedQuery.contains("select ") || lowercasedQuery.contains("delete ")){          
            split_index = lowercasedQuery.indexOf(" where ");
        }
        else if(lowercasedQuery.contains("update ")){          
            split_index = lowercasedQuery.indexOf(" set ");
        }
        else if(lowercasedQuery.contains("create table ") || lowercasedQuery.contains("drop table ") || lowercasedQuery.contains("alter table ")){    
            standardizedQuery = standardizedQuery.replaceAll("[`\"]","");
        } 
        if(split_index > -1){          
            splitted_joined_query = standardizedQuery.substring(0,split_index).replaceAll("[`\"]","")+standardizedQuery.substring(split_index,standardizedQuery.length());
            return splitted_joined_query;
        }
        else{
            return standardizedQuery; // return query as it is
        }
    }
	
	public static void main(String args[]){
		QueryParser.getQueryInfo("call  DTSTAP_L04(?,?)");
	}
}
