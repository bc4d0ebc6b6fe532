package com.dorvetor.emiagent.admin;

import android.app.admin.DeviceAdminReceiver;

/** The device admin (and, once provisioned, Device Owner) component of the agent. */
public class AdminReceiver extends DeviceAdminReceiver {}
