/*
 * Maps the sign-in result: a session with several auth tokens, the user's account and subscription
 * details, and external account records that getExternalUserDetail looks up by type.
 */
package com.syvalio.discovery.api.response;

import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.utils.UnlimitedStatus;

import java.util.List;

public class SignInResponse extends ApiResponse {
    public Session result;

    public static class Session {
        public String eventAuthToken;
        public String storeAuthToken;
        public String collectionAuthToken;
        public String searchAuthToken;
        public User user;
        public ExternalUserDetails[] externalUserDetails;

        /**
         * Scans in order and returns the first record whose type equals the argument, or null when
         * the array is null or nothing matches; the argument must be non-null because equals is
         * called on it.
         */
        public ExternalUserDetails getExternalUserDetail(String externalUserType) {
            if (externalUserDetails == null) {
                return null;
            }

            for (ExternalUserDetails externalUserDetail : externalUserDetails) {
                if (externalUserType.equals(externalUserDetail.type)) {
                    return externalUserDetail;
                }
            }
            return null;
        }
    }

    public static class ExternalUserDetails {
        public int id;
        public String type;
        public String userId;
        public String email;
        public String firstName;
    }

    public static class User {
        public long id;
        public String userName;
        public String firstName;
        public String email;
        public String etag;
        public long etagLastModified;
        public boolean hasCC;
        public List<String> userRestartSubscriptions;

        public String suspendedStatus;
    	/**
    	 * purchaseType and unlimitedStatus hold enum constant names as strings and start as the
    	 * NONE constant's name when nothing else assigns them.
    	 */
    	public String purchaseType = PurchaseType.NONE.name();
        public String futurePurchaseType;
        public String unlimitedStatus = UnlimitedStatus.NONE.name();
        public String usedUnlimtedFreeTrial;

        public List<String> restartSubscriptions;
        public String salesChannel;
        public DeviceDetail deviceDetail;

        public String catalogName;
        public boolean newIssueEmailNotifyEnabled;
        public boolean marketingOptIn;
        public boolean rogersUser;
        public boolean hasFuturePrivilege;
        public String subscriberKey;
        public String subscriberKeyRogers;
        public boolean gift;
    }

    /**
     * Device record attached to the user, with its creation and modification times stored as long
     * values.
     */
    public static class DeviceDetail {

    public long id;
    public String model;
    public String deviceOs;
    public String brand;
    public String marketingName;
    public String userAgentString;
    public Boolean isWirelessDevice;
    public long createDate;
    public long lastModified;
    }
}
