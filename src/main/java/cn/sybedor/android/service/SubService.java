/*
 * Contract each hosted component implements so KscService can create, start and destroy it, route
 * events and actions, and ask its keep-alive time.
 */
package cn.sybedor.android.service;

import android.content.Intent;

public interface SubService {
    void onCreate();
    
    void onStart();
    
    void onDestroy();
    
    void onReceiveEvent(SubService from, Intent intent);
    
    void onEventSent(Intent intent);
    
    void onReceiveAction(Intent intent);
    
    long needKeepService();
    
}
