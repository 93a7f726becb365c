// Stand-in for the status codes of the REST transfer base shared by the outside services' clients.
package at.letto.dto;

public enum RestStatus {
    OK, CREATED, UPDATED, DELETED, NOTFOUND, FORBIDDEN, INKONSISTENT, NOCONNECTION, RESTKEYFAIL, UNDEFINED, UNIQUEFAIL
}
