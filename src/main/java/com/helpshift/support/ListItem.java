/*
 * Holds a titled list entry with a public id and a section, and can be passed through an Android
 * Parcel; equality and hashing use the title, section and public id but never the row id.
 */
package com.helpshift.support;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class ListItem
  implements Parcelable
{
  public String publicId;
  public String title;
  public String section;
  private long rowId;
  /**
   * Sets the row id to -1 and the strings to empty values, so equals and hashCode can call methods
   * on these fields without a null check.
   */
  public ListItem()
  {
	    rowId = -1;
	    publicId = "";
	    section = "";
	    title = "";
	  
  }

  public ListItem(long id, String publicId, String title, String section)
  {
    this.rowId = id;
    this.publicId = publicId;
    this.title = title;
    this.section = section;
  }

  @Override
  public String toString()
  {
    return title;
  }

  @Override
  public final boolean equals(Object obj)
  {
    ListItem other = (ListItem)obj;
    return ((title.equals(other.title)) && (section.equals(other.section)) && (publicId.equals(other.publicId)));
  }

  @Override
  public final int hashCode()
  {
    // Hashes the same three fields that equals compares, so equal items get equal hash codes.
    return Arrays.hashCode(new Object[] { title, section, publicId });
  }

  @Override
  public final int describeContents()
  {
    return 0;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags)
  {
    // The write order must match the read order in the Parcel constructor. rowId is not written,
    // so a restored item has rowId 0.
    parcel.writeString(publicId);
    parcel.writeString(title);
    parcel.writeString(section);
  }

  private ListItem(Parcel parcel)
  {
    this.publicId = parcel.readString();
    this.title = parcel.readString();
    this.section = parcel.readString();
  }

  public static final Parcelable.Creator<ListItem> CREATOR = new Parcelable.Creator()
  {
    @Override
    public final ListItem createFromParcel(Parcel parcel) {
      return new ListItem(parcel);
    }

    @Override
    public final ListItem[] newArray(int size) {
      return new ListItem[size];
    }
  };
}
