/*
 * Provides the asynchronous stages that build a share. renderArticleImage inflates an article
 * card, waits for it to report ready, saves a snapshot to a JPEG file and emits a content URI for
 * it. createSharePackage returns a step that fills in the short links. For a non-section item, the
 * section permalink and the item's short URL are requested in parallel on the IO scheduler. Both
 * write into the same SharePackage instance. A failed request leaves its field unset instead of
 * failing the chain.
 */
package flipboard.sharepackages;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import rx.Observable;
import rx.functions.Func1;
import rx.internal.operators.OnSubscribeTakeLastOne;
import rx.schedulers.Schedulers;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.FlipboardUtils;

import java.io.File;

public final class SharePackageHelper {

    public static Func1<SharePackage, Observable<SharePackage>> createSharePackage(final FlipboardActivity flipActivity, final Section section, final FeedItem item) {
        return new Func1<SharePackage, Observable<SharePackage>>() {
            @Override
            public Observable<SharePackage> call(final SharePackage sharePackage) {
                // Section items need no network call: their source URL also serves as the short
                // URL.
                if (item.isSection()) {
                    sharePackage.shortURL = sharePackage.sourceURL;
                    return Observable.just(sharePackage);
                } else {
                    // onErrorReturn uses this so a failed request still yields the same package,
                    // with only that request's field left unset.
                    final Func1<Object, SharePackage> constantPackage = new Func1<Object, SharePackage>() {
                        @Override
                        public SharePackage call(Object o) {
                            return sharePackage;
                        }
                    };
                    // This reads the section's remote id, display title and image URL, so
                    // section.tocSection must not be null here.
                    Observable<SharePackage> sectionObservable = FlipboardManager.getInstance().getFlapClient().getClient()
                            .shortenSection(section.tocSection.getRemoteid(), section.getDisplayTitle(), section.tocSection.getImageUrl(), null)
                            .subscribeOn(Schedulers.io())
                            .map(new Func1<ShortenSectionResponse, SharePackage>() {
                                @Override
                                public SharePackage call(ShortenSectionResponse shortenSectionResponse) {
                                    sharePackage.sectionUrl = shortenSectionResponse.getPermalink();
                                    return sharePackage;
                                }
                            })
                            .onErrorReturn(constantPackage);
                    Observable<SharePackage> urlObservable = FlipboardManager.getInstance().getFlapClient().getClient().shortenURL(sharePackage.sourceURL)
                            .subscribeOn(Schedulers.io())
                            .map(new Func1<ShortenURLResponse, SharePackage>() {
                                @Override
                                public SharePackage call(ShortenURLResponse shortenURLResponse) {
                                    sharePackage.shortURL = shortenURLResponse.result;
                                    return sharePackage;
                                }
                            }).onErrorReturn(constantPackage);
                    // Both requests are merged and only the last emission is kept. Each one emits
                    // the same mutated package, so the result is that package after both have
                    // finished, whatever their order.
                    return Observable.unsafeCreate(new OnSubscribeTakeLastOne(Observable.merge(sectionObservable, urlObservable)));
                }
            }
        };
    }

    public static Observable<Uri> renderArticleImage(final FlipboardActivity flipActivity, Section section, FeedItem item, boolean showLogo) {
        // The card is inflated without a parent and never attached to a window, so its size comes
        // only from the measure and layout done by the card itself.
        SharePackageView sharePackageView = (SharePackageView) flipActivity.getLayoutInflater().inflate(R.layout.package_article, null);
        // This map only describes the work. The caller subscribes after bind has already run, and
        // the replaying subject still delivers a ready signal that was sent during bind.
        Observable<Uri> uriObservable = sharePackageView.getReadyEvents()
                .map(new Func1<SharePackageView, Uri>() {
                    @Override
                    public Uri call(SharePackageView sharePackageView) {
                        Uri uri = null;
                        // The snapshot uses the view's measured size in RGB_565, two bytes per
                        // pixel, so a 500 by 301 card needs 301000 bytes.
                        Bitmap bitmap = Bitmap.createBitmap(sharePackageView.getMeasuredWidth(), sharePackageView.getMeasuredHeight(),
                                Bitmap.Config.RGB_565);
                        sharePackageView.draw(new Canvas(bitmap));
                        Activity activity = flipActivity;
                        if (bitmap != null) {
                            // The file goes under share_images and is named after the current time
                            // in milliseconds plus .jpg. If no file is returned, the URI stays
                            // null.
                            File file = AndroidUtil.getFile(activity, "share_images", System.currentTimeMillis() + ".jpg");
                            if (file != null) {
                                FlipboardUtils.compressBitmapToFile(bitmap, file);
                                // The file is exposed through the FileProvider authority from
                                // resources, and ShareAction's read-permission flag lets the
                                // receiving app open it.
                                uri = FileProvider.getUriForFile(activity,
                                        activity.getResources().getString(R.string.share_file_provider_authorities), file);
                            }
                        }
                        // The bitmap is released once it has been written; the returned URI refers
                        // to the file, not the bitmap.
                        bitmap.recycle();
                        return uri;
                    }
                });
        // Binding starts the work that later signals readiness and drives the map above.
        sharePackageView.bind(section, item, showLogo);
        return uriObservable;
    }
}
