package com.rallarel.updates;

public final class R {
  private R() {}
}
