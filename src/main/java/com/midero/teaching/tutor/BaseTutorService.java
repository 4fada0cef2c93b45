/*
 * Base bound service that hands clients a Messenger; clients add their reply messenger by sending
 * what 1 and remove it by sending what 2, and the service keeps them in clients.
 */
package com.midero.teaching.tutor;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.midero.uplus.util.AppLogger;

import java.util.ArrayList;

public class BaseTutorService extends Service
{
    protected final String logTag = getClass().getSimpleName();
    
    class IncomingHandler extends Handler
    {
        
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // register a client messenger
                case 1:
                    clients.add(msg.replyTo);
                    break;
                // unregister a client messenger
                case 2:
                    clients.remove(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
    
    /**
     * Adding does not check for duplicates, so a client registered twice appears twice; each
     * unregister removes one occurrence.
     */
    ArrayList<Messenger> clients = new ArrayList<Messenger>();
    
    int clientCount = 0;

    /**
     * The handler is created with the no-argument constructor, so it binds to the looper of the
     * thread that builds the service. onBind returns this messenger's binder.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());
    
    @Override
    public void onCreate()
    {
        AppLogger.info(logTag, "onCreate.");
    }
    
    @Override
    public void onDestroy()
    {
        AppLogger.info(logTag, "onDestroy.");
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        AppLogger.info(logTag, "onBind.");
        return messenger.getBinder();
    }
}
