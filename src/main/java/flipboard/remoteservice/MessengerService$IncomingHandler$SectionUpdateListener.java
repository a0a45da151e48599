package flipboard.remoteservice;

import android.os.Messenger;

import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.Observer;

final class MessengerService$IncomingHandler$SectionUpdateListener implements Observer {
    final MessengerService.IncomingHandler handler;
    final Messenger client;
    final String key;

    MessengerService$IncomingHandler$SectionUpdateListener(MessengerService.IncomingHandler handler, Messenger client, String key) {
        this.handler = handler;
        this.client = client;
        this.key = key;
    }

    @Override
    public final void onEvent(Object sender, Object event, Object value) {
        final Section section = (Section)sender;
        final Section.UpdateMessage message = (Section.UpdateMessage)event;
        if (message == Section.UpdateMessage.END_UPDATE || message == Section.UpdateMessage.EXCEPTION || message == Section.UpdateMessage.RELOGIN) {
            section.removeObserver(this);
            FlipboardManager.getInstance().runOnUiThread(new MessengerService$IncomingHandler$SectionUpdateListener$UpdateEndRunnable(this, message, section));
        }
    }
}
