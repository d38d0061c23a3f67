/*
 * Concrete launcher item that adds nothing of its own to ItemBase.
 */
package unnamed

public class DefaultLauncherItem(
) : ItemBase()
