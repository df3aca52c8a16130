/*
 * Supplies the fallback server, program, package and guide ids that resolvers use when a link
 * omits them.
 */
package app.deeplink;

public interface DeepLinkTarget {
	int getGuideId();

	String getServer();

	int getProgramId();

	int getPackageId();
}
