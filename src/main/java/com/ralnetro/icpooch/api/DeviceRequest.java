/*
 * Mutable holder of device request fields, filled through the nested Builder and read through
 * getters.
 */
package com.ralnetro.icpooch.api;

public class DeviceRequest {
    private String mNickname;
    private String mAgentUrl;
    private String mImpeeId;
    private String mPlanId;
    private String mVerifiedDate;

    public String getNickname() {
        return mNickname;
    }

    public String getAgentUrl() {
        return mAgentUrl;
    }

    public String getImpeeId() {
        return mImpeeId;
    }

    public String getPlanId() {
        return mPlanId;
    }

    public static class Builder {
        /**
         * The Builder writes into a single request, so build() returns that same object every time
         * and later setter calls still change it.
         */
        private final DeviceRequest mRequest = new DeviceRequest();

        /**
         * Each setter returns the Builder so calls can chain; fields that are never set stay null.
         */
        public Builder setNickname(String nickname) {
            mRequest.mNickname = nickname;
            return this;
        }

        public Builder setAgentUrl(String agentUrl) {
            mRequest.mAgentUrl = agentUrl;
            return this;
        }

        public Builder setImpeeId(String impeeId) {
            mRequest.mImpeeId = impeeId;
            return this;
        }

        public Builder setPlanId(String planId) {
            mRequest.mPlanId = planId;
            return this;
        }

        public Builder setVerifiedDate(String verifiedDate) {
            mRequest.mVerifiedDate = verifiedDate;
            return this;
        }

        /**
         * Nothing is checked here, so missing values come back null from the getters.
         */
        public DeviceRequest build() {
            return mRequest;
        }
    }
}
