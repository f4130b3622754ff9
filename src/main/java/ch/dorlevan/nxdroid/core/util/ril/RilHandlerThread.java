package ch.dorlevan.nxdroid.core.util.ril;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/** Handles replies to a data request */
public final class RilHandlerThread extends HandlerThread implements Handler.Callback {
    /** The handler for new messages */
    Handler handler;
    /** The reply that was received */
    private Message reply;
    /** Indicates if the reply message could be fetched */
    private Boolean replyReady = false;

    /**
     * Each instance serves one request: call start(), send through handler, then call
     * waitForReply() from a thread other than this one.
     */
    public RilHandlerThread() {
        super("RilHandler");
    }
    
    /** Blocks until one of the following conditions occurs:<br/>- A message is received<br/>- No message arrives within 5 seconds<br/>- The thread is interrupted */
    public final Message waitForReply() {
        // A reply stored before wait() begins is still found, but only when the five-second wait
        // ends, since no later notify comes. Returns null on timeout, or on an interrupt with no
        // reply.
        Message replyToReturn = null;
        do {
            // Wait for data
            synchronized (this) {
                try {
                    this.wait(5000);
                }
                catch (InterruptedException ex) {
                    // Ignore
                }

                // Check if a reply was provided
                if (this.reply != null) {
                    // Prepare reply for returning
                    replyToReturn = Message.obtain();
                    // The copy is needed because the Looper recycles msg once handleMessage
                    // returns.
                    replyToReturn.copyFrom(this.reply);
                    this.reply = null;
                    // Setting replyReady releases handleMessage, which waits for it before
                    // returning.
                    this.replyReady = true;
                    this.notifyAll();
                }
                else {
                    replyToReturn = null;
                }
            }

            // If end of loop not reached, continue
        } while (replyToReturn != null && replyToReturn.what != 18000);

        // Return reply
        return replyToReturn;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // This runs on the handler thread and blocks it until waitForReply has copied the message,
        // so a second message cannot overwrite reply first.
        synchronized (this) {
            // Store reply
            this.reply = msg;
            this.notifyAll();

            // Wait until reply is fetched
            while (!this.replyReady) {
                try {
                    this.wait();
                }
                catch (InterruptedException ex) {
                    // Ignore
                }
            }
            // Reset so the next message waits for its own fetch.
            this.replyReady = false;
        }
        return true;
    }

    @Override
    protected final void onLooperPrepared() {
        // Prepare and notify the handler, used by waitForReply()
        this.handler = new Handler(this.getLooper(), this);
        // Wakes start(), which waits until handler is non-null.
        synchronized (this) {
            this.notifyAll();
        }
    }

    @Override
    public final void start() {
        // Start the thread
        super.start();
        // Block until the message handler was obtained
        synchronized (this) {
            // The loop covers wakeups that come before onLooperPrepared has set handler.
            // Interrupts are ignored, so start() returns only once handler exists.
            while (this.handler == null) {
                try {
                    this.wait();
                }
                catch (InterruptedException ex) {
                    // Ignore
                }
            }
        }
    }
}
