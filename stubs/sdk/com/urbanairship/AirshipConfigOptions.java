/*
 * Stand-in for Urban Airship's AirshipConfigOptions (GCM-era SDK, not served from a public
 * registry): the take-off settings, kept in plain fields.
 */
package com.urbanairship;

/**
 * Only the options the app sets are kept; the real class can also pick the key and secret that
 * match the chosen mode.
 */
public class AirshipConfigOptions {
    public final boolean inProduction;
    public final String developmentAppKey;
    public final String developmentAppSecret;
    public final String productionAppKey;
    public final String productionAppSecret;
    public final String gcmSender;
    public final int notificationIcon;

    private AirshipConfigOptions(Builder builder) {
        inProduction = builder.inProduction;
        developmentAppKey = builder.developmentAppKey;
        developmentAppSecret = builder.developmentAppSecret;
        productionAppKey = builder.productionAppKey;
        productionAppSecret = builder.productionAppSecret;
        gcmSender = builder.gcmSender;
        notificationIcon = builder.notificationIcon;
    }

    @Override
    public String toString() {
        // Secrets are left out of the log.
        return "inProduction=" + inProduction + " developmentAppKey=" + developmentAppKey
                + " productionAppKey=" + productionAppKey + " gcmSender=" + gcmSender
                + " notificationIcon=" + notificationIcon;
    }

    public static class Builder {
        private boolean inProduction;
        private String developmentAppKey;
        private String developmentAppSecret;
        private String productionAppKey;
        private String productionAppSecret;
        private String gcmSender;
        private int notificationIcon;

        public Builder setInProduction(boolean inProduction) {
            this.inProduction = inProduction;
            return this;
        }

        public Builder setDevelopmentAppKey(String key) {
            developmentAppKey = key;
            return this;
        }

        public Builder setDevelopmentAppSecret(String secret) {
            developmentAppSecret = secret;
            return this;
        }

        public Builder setProductionAppKey(String key) {
            productionAppKey = key;
            return this;
        }

        public Builder setProductionAppSecret(String secret) {
            productionAppSecret = secret;
            return this;
        }

        public Builder setGcmSender(String sender) {
            gcmSender = sender;
            return this;
        }

        public Builder setNotificationIcon(int icon) {
            notificationIcon = icon;
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
