package com.galvito.diagnostics

import android.service.notification.NotificationListenerService

/**
 * The notification listener the user grants access to, so that [MediaProbe] may read the
 * active media sessions of other apps. It reacts to no notification itself.
 */
class MediaListenerService : NotificationListenerService()
