/*
 * Holds the data for one audio track. The title, artist and stream are fixed at construction; the
 * description and image can be set later, as restore does for a stream.
 */
package flipboard.service.audio;

/**
 * What the player shows and streams for one track: the title and artist for the controls and the
 * notification, the stream address, and the optional description and artwork.
 */
public class AudioTrack {

    public final String title;
    public final String artist;
    public final String streamUrl;
    public String description;
    public String imageUrl;

    public AudioTrack(String title, String artist, String streamUrl) {
        this.title = title;
        this.artist = artist;
        this.streamUrl = streamUrl;
    }

    @Override
    public String toString() {
        // For logs only; missing fields print as "null".
        return "AudioTrack{" + title + " - " + artist + " - " + streamUrl + "}";
    }
}
