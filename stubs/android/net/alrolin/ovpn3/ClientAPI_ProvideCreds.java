// Stand-in for the native OpenVPN 3 client's credentials record (stubs/android, see README).
package net.alrolin.ovpn3;

public class ClientAPI_ProvideCreds {
  private String username = "";
  private String password = "";
  private boolean cachePassword;

  public void setUsername(String value) {
    username = value;
  }

  public String getUsername() {
    return username;
  }

  public void setPassword(String value) {
    password = value;
  }

  public void setCachePassword(boolean value) {
    cachePassword = value;
  }
}
