package com.lanlevio.openvpn;

public final class R {

    private R() {}
}
