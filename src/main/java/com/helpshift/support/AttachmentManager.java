/*
 * Builds and pools attachment requests, runs their tasks on a fixed pool of five threads, and
 * routes their state changes back to the main thread for one static listener. obtainRequest first
 * stores the attachment key. It then takes a pooled request or creates a new one, fills it from
 * the JSON data, points its file at any path already cached for the attachment id, and submits its
 * task to the executor. Progress comes back through dispatch, which posts a Message to the
 * main-thread handler. For states -1 and 4 the handler notifies the listener and then returns the
 * request to the pool through recycle.
 */
package com.helpshift.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.helpshift.util.ContextProvider;
import com.helpshift.util.HSLogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class AttachmentManager {
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
    private static AttachmentListener listener;

    // Request queue for recycling requests
    private final BlockingQueue<AttachmentRequest> requestQueue = new LinkedBlockingQueue<>();

    // Thread pool for throttling requests
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    /**
     * Core and maximum size are both 5 and the task queue is unbounded, so a sixth concurrent task
     * waits in taskQueue instead of starting a thread or being rejected.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 5, 1, KEEP_ALIVE_UNIT, taskQueue);

    private Handler handler;

    private SupportSession storage;
    private ConversationConfig settings;

    /**
     * The single instance is created on the first call through Holder's class initialisation,
     * using the context from ContextProvider.
     */
    public static synchronized AttachmentManager getInstance() {
        return Holder.INSTANCE;
    }

    public AttachmentManager(Context context) {
        storage = new SupportSession(context);
        settings = storage.settings;
        // Handler to handle callbacks on main thread
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public final void handleMessage(Message inputMessage) {
                AttachmentRequest request = (AttachmentRequest) inputMessage.obj;
                switch (inputMessage.what) {

                    // Reports completion with the request id and then recycles the request, so a
                    // later obtainRequest may reuse this object.
                    case -1:
                        if(listener != null) {
                            listener.onRequestFinished(inputMessage.arg1, request.attachmentId, request.attachmentKey, request.attachmentType);
                        }
                        recycle(request);
                        break;

                    // These states reach the handler but produce no callback and leave the request
                    // in use.
                    case 1:
                    case 2:
                    case 3:
                        break;

                    case 4: {
                        // The id-to-path mapping is removed before notifying, so a later
                        // obtainRequest for this id gets a fresh file from getFile(0). cachedFile
                        // is passed before recycle nulls it.
                        settings.removeCachedAttachment(request.attachmentId); // Clear the mapping from attachment id to the local file

                        if (listener != null) {
                            listener.onFileResult(request.cachedFile,
                                    inputMessage.arg1, request.attachmentId, request.attachmentKey, request.attachmentType);
                        }
                        recycle(request);
                        break;

                    }

                    // Delivers resultFile without recycling, so the request stays out of the pool.
                    case 5: {
                        if (listener != null) {
                            listener.onFileResult(request.resultFile,
                                    inputMessage.arg1, request.attachmentId, request.attachmentKey, request.attachmentType);
                        }
                        break;
                    }

                    default:
                        super.handleMessage(inputMessage);
                        break;
                }
            }
        };
    }

    /**
     * Dispatches the request to the right handler
     * @param state The state of the request as described in {@link AttachmentRequest}
     * @param id The associated request id
     * @param request The request to be dispatched to the handler
     */
    public final void dispatch(AttachmentRequest request, int state, int id) {
        // Every branch posts the same message, and delivery is asynchronous, so dispatch returns
        // before the listener runs on the main thread.
        switch (state) {
            case 2:
                handler.obtainMessage(state, id, 0, request).sendToTarget();
                break;
            case 3:
                handler.obtainMessage(state, id, 0, request).sendToTarget();
                break;
            case 4:
                handler.obtainMessage(state, id, 0, request).sendToTarget();
                break;
            case 5:
                handler.obtainMessage(state, id, 0, request).sendToTarget();
                break;
            default:
                handler.obtainMessage(state, id, 0, request).sendToTarget();
                break;
        }
    }

    /**
     * Returns null when a URL cannot be built. A missing "url" key yields new URL(""), which
     * throws MalformedURLException because it has no protocol.
     */
    public static AttachmentRequest obtainRequest(JSONObject data, int requestId, String attachmentId, String attachmentKey, int attachmentType) {


        // Remember the key stored for this attachment id

        getInstance().settings.saveAttachmentKey(attachmentId, attachmentKey);

        // Obtain a cached request (if it exists) for recycling
        AttachmentRequest request = getInstance().requestQueue.poll();
        if (request == null) {
            request = new AttachmentRequest();
        }

        AttachmentManager manager = getInstance();
        try {
            // The manager is stored in a static field of AttachmentRequest, shared by all
            // requests.
            AttachmentRequest.manager = manager;
            request.listener = AttachmentManager.listener;
            request.storage = new SupportSession(ContextProvider.getContext());
            request.settings = request.storage.settings;
            request.attachmentType = attachmentType;
            request.url = new URL(data.optString("url", ""));
            request.fileName = data.optString("file-name", "");
            // For this type the thumbnail is fetched instead of the full file
            if (attachmentType == 8) {
                request.thumbnailUrl = new URL(data.optString("thumbnail", ""));
                request.url = request.thumbnailUrl;
            }
            request.contentType = data.optString("content-type", "");
            // The extension is the text after the last "/". "image/png" gives "png", an empty
            // content type gives "", and a value without a slash is used whole.
            String[] contentTypeParts = request.contentType.split("\\/");
            request.fileExtension = contentTypeParts[contentTypeParts.length - 1];
            request.size = data.optInt("size", 0);
            request.state = 0;
            request.file = request.getFile(0);
            request.tempFile = request.getFile(1);
            request.requestId = requestId;
            request.attachmentId = attachmentId;
            request.attachmentKey = attachmentKey;
        } catch (MalformedURLException ex) {
            HSLogger.logExceptionWithExtras("HelpShiftDebug", "Exception Malformed URL", ex, null);
            manager.recycle(request);
            return null;
        }

        // Reuses the path already stored for this attachment id, or records the new one so later
        // requests for the same id share it. A JSONException is only logged, and the request keeps
        // the getFile(0) path.
        try {
            JSONObject cachedFiles = getInstance().settings.getCachedAttachments();
            if (cachedFiles.has(attachmentId)) {
                request.file = new File(cachedFiles.getString(attachmentId)); // Reuse the file already cached for this attachment
            } else {
                getInstance().settings.setCachedAttachment(attachmentId, request.file.getAbsolutePath());
            }
        } catch (JSONException ex) {
            HSLogger.logExceptionWithExtras("HelpShiftDebug","Exception in getting cached attachment files", ex, null);
        }

        // state was set to 0 above, so this branch submits the task to the executor.
        if (request.state == 0 || request.state == 2) {
            // Give the task to the executor
            getInstance().executor.execute(request.task);
        } else {
            getInstance().dispatch(request, request.state, requestId);
        }
        return request;
    }

    /**
     * Cleans up the request and puts into the pool to be reused
     */
    final void recycle(AttachmentRequest request) {
        // Only the file references are cleared, while ids, URLs and type keep their old values
        // until obtainRequest overwrites them.
        request.cachedFile = null;
        request.file = null;
        request.tempFile = null;
        requestQueue.offer(request);
    }

    /**
     * Set the attachment listener for getting notified when the download/upload is complete
     */
    public static void setListener(AttachmentListener listener) {
        // The handler reads this static field at delivery time, but obtainRequest copies it into
        // each request when the request is built, so a later change does not reach that copy.
        AttachmentManager.listener = listener;
    }

    /**
     * Clear the attachment listener whenever required
     */
    public static void clearListener() {
        AttachmentManager.listener = null;
    }

    private static final class Holder {
        private static final AttachmentManager INSTANCE = new AttachmentManager(ContextProvider.getContext());
    }

}
