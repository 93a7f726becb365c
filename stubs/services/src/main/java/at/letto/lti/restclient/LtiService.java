// Stand-in for the LTI helper service client (LTI helper not available here): the client of the LTI helper's REST interface.
package at.letto.lti.restclient;

public class LtiService {
    public LtiService(String uri, String restkey) { }
}
