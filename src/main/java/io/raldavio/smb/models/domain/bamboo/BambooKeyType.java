/*
 * Turns a Bamboo key string into a BambooType plus one or two key parts. A leading digit marks a
 * deployment (one part) or an environment (two parts); any other first character marks a project
 * (one part) or a plan (two parts). Instances come only from from, which returns null for null or
 * empty input and for keys with more than two parts. childKey stays null when there is a single
 * part.
 */
package io.raldavio.smb.models.domain.bamboo;

import com.google.common.base.Strings;

// parses key and determines if its a bamboo project, plan, deployment or environment
public class BambooKeyType {

    private BambooType type;
    private String parentKey;
    private String childKey;


    public static BambooKeyType from(String input) {

        if(Strings.isNullOrEmpty(input)) return null;

        char firstChar = input.charAt(0);
        // String.split drops trailing empty strings. "ABC-DEF" becomes a PLAN with parent "ABC"
        // and child "DEF", while "ABC-" collapses to one part and becomes a PROJECT. "-X" gives a
        // PLAN with an empty parent key, and "A-B-C" gives null.
        String[] parts = input.split("-");

        BambooKeyType bambooKeyType = new BambooKeyType();

        // handle deployments and environments
        if(Character.isDigit(firstChar)) {

            if(parts.length == 1) {
                bambooKeyType.type = BambooType.DEPLOYMENT;
                bambooKeyType.parentKey = parts[0];
            } else if(parts.length == 2) {
                bambooKeyType.type = BambooType.ENVIRONMENT;
                bambooKeyType.parentKey = parts[0];
                bambooKeyType.childKey = parts[1];
            } else {
                return null;
            }
        }

        // handle projects and plans
        else {
            if(parts.length == 1) {
                bambooKeyType.type = BambooType.PROJECT;
                bambooKeyType.parentKey = parts[0];
            } else if(parts.length == 2) {
                bambooKeyType.type = BambooType.PLAN;
                bambooKeyType.parentKey = parts[0];
                bambooKeyType.childKey = parts[1];
            } else {
                return null;
            }
        }

        return bambooKeyType;
    }

    private BambooKeyType() {}

    public BambooType getType() {
        return type;
    }

    public String getParentKey() {
        return parentKey;
    }

    public String getChildKey() {
        return childKey;
    }

}
