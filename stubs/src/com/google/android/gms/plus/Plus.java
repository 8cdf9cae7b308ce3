/* Stand-in for Google Play services (sign-in): signs in the local user of GoogleApiClient; no Google server is reached. */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    public static final class PlusOptions {
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }

    public static final class People {
        /** The signed-in account as a person whose id is derived from the account name. */
        public Person getCurrentPerson(GoogleApiClient client) {
            String account = AccountApi.getAccountName(client);
            if (account == null) return null;
            return new Person("g" + Integer.toHexString(account.hashCode() & 0x7fffffff), account.split("@")[0]);
        }
    }

    public static final class Account {
        public String getAccountName(GoogleApiClient client) {
            return client.isConnected() ? GoogleApiClient.localAccount : null;
        }
    }
}
