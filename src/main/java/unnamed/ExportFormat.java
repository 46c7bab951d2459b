/*
 * Lists the four file layouts that the exporter can write.
 */
package unnamed;

public enum ExportFormat
{
	eDelimited,
	eFixedWidth,
	eXml,
	eHtml;
}
