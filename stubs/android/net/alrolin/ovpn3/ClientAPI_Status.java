// Stand-in for the native OpenVPN 3 client's status record (stubs/android, see README).
package net.alrolin.ovpn3;

public class ClientAPI_Status {
  private final boolean error;
  private final String status;

  public ClientAPI_Status(boolean error, String status) {
    this.error = error;
    this.status = status;
  }

  public boolean getError() {
    return error;
  }

  public String getStatus() {
    return status;
  }
}
