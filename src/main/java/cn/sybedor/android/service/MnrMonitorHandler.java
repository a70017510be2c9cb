/*
 * Main-thread handler that receives watchdog messages posted by KscService.startMNRMoniter. A
 * message reaches it only when the matching stopMNRMoniter didn't remove it within the delay. It
 * then logs a warning describing the late event, action or custom handler.
 */
package cn.sybedor.android.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.sybedor.android.logging.Logger;

class MnrMonitorHandler extends Handler {

        MnrMonitorHandler() {
            // Using the main looper lets the watchdog fire even while the event thread is blocked
            // in the slow call.
            super(Looper.getMainLooper());
        }

        private void logMnrInfo(MnrInfo info) {
            StringBuilder sb;
            if (info != null) {
                sb = new StringBuilder();
                switch (info.type) {
                    case 1: // event
                        sb.append("MNR on Event: ");
                        sb.append(info.intent);
                        sb.append(", handle by ");
                        // For events and actions, extra holds the class or class name of the
                        // handling sub-service.
                        sb.append(info.extra);
                        break;
                    case 2: // action
                        sb.append("MNR on Action: ");
                        sb.append(info.intent);
                        sb.append(", handle by ");
                        sb.append(info.extra);
                        break;
                    case 3: // custom handler
                        sb.append("MNR on a custom handler: ");
                        // Only the custom type reads handler, which NamedHandler fills with
                        // itself.
                        sb.append(info.handler.name);
                        if (info.extra != null) {
                            sb.append(", ext info: ");
                            sb.append(info.extra);
                        }
                        break;

                    default:
                        break;
                }
                Logger.warn("KscService", sb.toString());
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages with no MnrInfo attached are ignored.
            if (msg.obj == null)
                return;
            if (msg.obj instanceof MnrInfo)
                logMnrInfo((MnrInfo)msg.obj);
        }
}
