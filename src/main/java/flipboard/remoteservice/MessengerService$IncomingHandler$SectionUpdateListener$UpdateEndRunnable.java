package flipboard.remoteservice;

import flipboard.service.Section;

final class MessengerService$IncomingHandler$SectionUpdateListener$UpdateEndRunnable implements Runnable {
    final MessengerService$IncomingHandler$SectionUpdateListener listener;
    final Section.UpdateMessage message;
    final Section section;

    MessengerService$IncomingHandler$SectionUpdateListener$UpdateEndRunnable(MessengerService$IncomingHandler$SectionUpdateListener listener, Section.UpdateMessage message, Section section) {
        this.listener = listener;
        this.message = message;
        this.section = section;
    }

    @Override
    public final void run() {
        if (this.listener.handler.getService().clients.contains(this.listener.client)) {
            if (this.message == Section.UpdateMessage.END_UPDATE) {
                this.section.pickNewTocItem();
                this.listener.handler.getService().replyToClient(this.listener.key, true, this.listener.client, null);
            } else if (this.message == Section.UpdateMessage.EXCEPTION || this.message == Section.UpdateMessage.RELOGIN) {
                this.listener.handler.getService().replyToClient(this.listener.key, false, this.listener.client, this.message.toString());
            }
        }
    }
}
