package com.velrinix.egil.xhedemo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
