/*
 * Turns each intent the MCS app delivers into a CommandMessage, runs its DispatchTask
 * synchronously on the main thread, then asks the service to stop.
 */
package app.push.mcs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.dispatch.DispatchTask;
import handlers.MessageHandler;
import messages.CommandMessage;

/** Takes the results the MCS app sends and routes them to the stored callbacks (DispatchTask kind 4). */
public final class McsMessageService extends Service {
    private final MessageHandler handler = new MessageHandler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CommandMessage message = handler.parse(intent);
        if (message != null) {
            new DispatchTask(4, message, handler).run();
        }
        // stopSelf with startId stops only if no newer start has arrived, and START_NOT_STICKY
        // keeps a killed service from being restarted.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
