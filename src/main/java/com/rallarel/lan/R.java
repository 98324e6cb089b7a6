package com.rallarel.lan;

public final class R {
  private R() {}
}
