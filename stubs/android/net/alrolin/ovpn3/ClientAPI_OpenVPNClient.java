// Stand-in for the native OpenVPN 3 client (stubs/android, see README): it keeps the credentials it
// is given, as the engine would for the auth-user-pass exchange.
package net.alrolin.ovpn3;

public class ClientAPI_OpenVPNClient {
  private ClientAPI_ProvideCreds credentials;

  public ClientAPI_Status provide_creds(ClientAPI_ProvideCreds creds) {
    if (creds.getUsername().isEmpty()) {
      return new ClientAPI_Status(true, "missing username");
    }
    credentials = creds;
    return new ClientAPI_Status(false, "credentials stored");
  }

  public ClientAPI_ProvideCreds credentials() {
    return credentials;
  }
}
