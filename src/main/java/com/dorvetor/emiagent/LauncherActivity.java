package com.dorvetor.emiagent;

/** Launcher entry point; shows the same screen as EnrollActivity. */
public class LauncherActivity extends EnrollActivity {}
