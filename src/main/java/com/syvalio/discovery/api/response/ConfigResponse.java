/*
 * Holds the configuration result as a list of name and value string pairs.
 */
package com.syvalio.discovery.api.response;

import java.util.List;

public class ConfigResponse extends ApiResponse {
    public List<ConfigItem> result;

    public static class ConfigItem {
        public String name;
        public String val;
    }
}
