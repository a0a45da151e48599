// Stand-in for Google Play services' com.google.android.gms.auth.api.credentials.Credential
// (play-services-auth), which no registry here serves. A saved sign-in (id, name, password, ID
// tokens) as the credential picker hands it back in an Intent under EXTRA_KEY.
package com.google.android.gms.auth.api.credentials;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Credential implements Parcelable {
    public static final String EXTRA_KEY = "com.google.android.gms.credentials.Credential";

    private final String id;
    private final String name;
    private final String password;
    private final List<IdToken> idTokens;

    /**
     * Public and unchecked here; the real Credential is built only through its Builder, which
     * rejects a null or empty id.
     */
    public Credential(String id, String name, String password, List<IdToken> idTokens) {
        this.id = id;
        this.name = name;
        this.password = password;
        this.idTokens = idTokens == null ? Collections.<IdToken>emptyList() : Collections.unmodifiableList(new ArrayList<>(idTokens));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public List<IdToken> getIdTokens() {
        return idTokens;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This parcel layout is the stub's own, and only the CREATOR below reads it back, not the
        // real class's format.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(password);
        dest.writeInt(idTokens.size());
        for (IdToken token : idTokens) {
            dest.writeString(token.getAccountType());
            dest.writeString(token.getIdToken());
        }
    }

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel source) {
            String id = source.readString();
            String name = source.readString();
            String password = source.readString();
            int count = source.readInt();
            List<IdToken> tokens = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                tokens.add(new IdToken(source.readString(), source.readString()));
            }
            return new Credential(id, name, password, tokens);
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };

    public static final class Builder {
        private final String id;
        private String name;
        private String password;

        public Builder(String id) {
            this.id = id;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Credential build() {
            return new Credential(id, name, password, null);
        }
    }
}
