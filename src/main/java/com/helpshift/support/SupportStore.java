/*
 * Keeps a user id and a device id for each key in profiles loaded from and saved to ProfileDao.
 * Each setter loads or creates the profile, changes one field and saves the whole profile.
 */
package com.helpshift.support;

import android.content.Context;

import com.helpshift.util.ContextProvider;
import com.helpshift.support.models.UserIdentity;
import com.helpshift.support.storage.ProfileDao;

import java.util.UUID;

public final class SupportStore
{
  ProfileDao store;

  public SupportStore(Context context) {
	this.store = new ProfileDao(context);
  }

  public final UserIdentity getOrCreate(String key)
  {
    UserIdentity profile = this.store.getProfile(key);
    // An unknown key yields a new profile with a random UUID salt; getters never save it, so it
    // lives only in the returned object.
    if (profile == null)
    {
      profile = new UserIdentity(key);
      profile.salt = UUID.randomUUID().toString();
    }
    return profile;
  }
  
  public final void setValue(String key, String value)
  {
	UserIdentity profile = getOrCreate(key);
    profile.userId = value;
    store.saveProfile(profile);
  }
  
  public final String getValue(String key)
  {
    return getOrCreate(key).userId;
  }
  
  public final void setExtra(String key, String value)
  {
	UserIdentity profile = getOrCreate(key);
    profile.deviceId = value;
    store.saveProfile(profile);
  }
  
  public final String getExtra(String key)
  {
    return getOrCreate(key).deviceId;
  }

  static final class StoreHolder
  {
    static final SupportStore instance = new SupportStore(ContextProvider.getContext());
  }
}
