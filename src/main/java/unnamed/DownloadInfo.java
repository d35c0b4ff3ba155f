/*
 * Declares DownloadInfo, a type with no fields or methods.
 */
package unnamed;

public class DownloadInfo {
}
