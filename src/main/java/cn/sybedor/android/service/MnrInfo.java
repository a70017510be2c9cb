/*
 * Immutable value object: the constructor stores its four arguments as final fields and checks
 * none of them, so readers must allow for a null handler, intent or extra.
 */
package cn.sybedor.android.service;

import android.content.Intent;

/**
 * What a slow-handler monitor message reports: the kind of work (event, action or custom), the
 * handler or intent being handled and an extra detail such as the receiving class.
 */
final class MnrInfo {
    final int type;
    final NamedHandler handler;
    final Intent intent;
    final Object extra;

    MnrInfo(int type, NamedHandler handler, Intent intent, Object extra) {
        this.type = type;
        this.handler = handler;
        this.intent = intent;
        this.extra = extra;
    }
}
