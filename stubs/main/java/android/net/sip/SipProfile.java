// Stand-in for android.net.sip.SipProfile (the SIP stack is not in android-all 35): the local
// account, sip:user@domain.
package android.net.sip;

import java.text.ParseException;

public class SipProfile {
    private final String userName;
    private final String domain;
    /**
     * The password is stored but this stub has no getter for it, unlike the real SipProfile, whose
     * getPassword() returns it.
     */
    private String password;

    private SipProfile(String userName, String domain) {
        this.userName = userName;
        this.domain = domain;
    }

    public String getUriString() {
        return "sip:" + userName + "@" + domain;
    }

    public static class Builder {
        private final SipProfile profile;

        public Builder(String username, String serverDomain) throws ParseException {
            if (username == null || !username.matches("[^\\s@:]+")) {
                throw new ParseException("bad SIP user name: " + username, 0);
            }
            if (serverDomain == null || !serverDomain.matches("[A-Za-z0-9.\\-]+(:\\d+)?")) {
                throw new ParseException("bad SIP domain: " + serverDomain, 0);
            }
            profile = new SipProfile(username, serverDomain);
        }

        public Builder setPassword(String password) {
            profile.password = password;
            return this;
        }

        public SipProfile build() {
            return profile;
        }
    }
}
