/*
 * Holds one tracking string per ad event (social actions, display, video quartiles, playback
 * controls) and passes it between components as a Parcelable. getImpressionForPosition maps a
 * playback position to its quartile field. writeToParcel and the Parcel constructor must handle
 * the fields in exactly the same order.
 */
package flipboard.model;

import android.os.Parcel;
import android.os.Parcelable;

import flipboard.base.BaseModel;

public class AdMetricValues extends BaseModel implements Parcelable {

    public String comment;
    public String flip;
    public String like;
    public String share;
    public String unfollow;
    public String follow;
    public String display;
    public String viewed;
    public String tap_to_expand;

    public String playback_percent_0;
    public String playback_percent_25;
    public String playback_percent_50;
    public String playback_percent_75;
    public String playback_percent_100;

    public String playback_duration;
    public String loops;

    public String collapse;
    public String pause;
    public String resume;
    public String rewind;

    /**
     * Get the impression value for the playback position specified.
     *
     * @param playbackPercent valid positions are 0, 25, 50, 75, 100, or the quarter indices 1 to 4
     * @return impression url for the requested position
     */
    public String getImpressionForPosition(int playbackPercent) {
        final String impressionUrl;
        // Accepts either a percentage or a quarter index, so 2 and 50 both return
        // playback_percent_50.
        switch (playbackPercent) {
            case 0:
                impressionUrl = playback_percent_0;
                break;
            case 1:
            case 25:
                impressionUrl = playback_percent_25;
                break;
            case 2:
            case 50:
                impressionUrl = playback_percent_50;
                break;
            case 3:
            case 75:
                impressionUrl = playback_percent_75;
                break;
            case 4:
            case 100:
                impressionUrl = playback_percent_100;
                break;
            default:
                // Any other value throws, for example 10 or 5.
                throw new RuntimeException("Unsupported playback_percent");
        }
        return impressionUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel strings carry no names, so this order must match the Parcel constructor field for
        // field; adding a field means adding it at the same place in both.
        dest.writeString(comment);
        dest.writeString(flip);
        dest.writeString(like);
        dest.writeString(share);
        dest.writeString(unfollow);
        dest.writeString(follow);
        dest.writeString(display);
        dest.writeString(viewed);
        dest.writeString(tap_to_expand);

        dest.writeString(playback_percent_0);
        dest.writeString(playback_percent_25);
        dest.writeString(playback_percent_50);
        dest.writeString(playback_percent_75);
        dest.writeString(playback_percent_100);

        dest.writeString(playback_duration);
        dest.writeString(loops);

        dest.writeString(collapse);
        dest.writeString(pause);
        dest.writeString(resume);
        dest.writeString(rewind);
    }

    /**
     * An explicit no-argument constructor is kept because declaring the Parcel constructor removes
     * the implicit one.
     */
    public AdMetricValues(){}

    AdMetricValues(Parcel in) {
        comment = in.readString();
        flip = in.readString();
        like = in.readString();
        share = in.readString();
        unfollow = in.readString();
        follow = in.readString();
        display = in.readString();
        viewed = in.readString();
        tap_to_expand = in.readString();

        playback_percent_0 = in.readString();
        playback_percent_25 = in.readString();
        playback_percent_50 = in.readString();
        playback_percent_75 = in.readString();
        playback_percent_100 = in.readString();

        playback_duration = in.readString();
        loops = in.readString();

        collapse = in.readString();
        pause = in.readString();
        resume = in.readString();
        rewind = in.readString();
    }

    /**
     * Android rebuilds parceled instances through this static CREATOR field.
     */
    public static final Creator<AdMetricValues> CREATOR = new Creator<AdMetricValues>() {
        @Override
        public AdMetricValues createFromParcel(Parcel in) {
            return new AdMetricValues(in);
        }

        @Override
        public AdMetricValues[] newArray(int size) {
            return new AdMetricValues[size];
        }
    };
}
