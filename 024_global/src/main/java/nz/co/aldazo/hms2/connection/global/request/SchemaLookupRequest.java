/*
 * Request carrying one RequestProperty that names the schema to retrieve, with no validation on
 * set.
 */
package nz.co.aldazo.hms2.connection.global.request;

/*
 * Request to retrieve a schema.
 */
public class SchemaLookupRequest extends ConnectionServiceRequestImpl
{
	private RequestProperty schemaUrl;

	public RequestProperty getSchemaUrl()
	{
		return schemaUrl;
	}

	public void setSchemaUrl(RequestProperty schemaUrl)
	{
		this.schemaUrl = schemaUrl;
	}
    
}
