package com.rallarel.signin;

public final class R {
  private R() {}
}
