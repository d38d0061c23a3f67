/*
 * Wraps another SourceCloseable and forwards getSource and close to it; toString shows the
 * wrapper's class and delegate.
 */
package unnamed

abstract class DelegatingCloseable(val delegate: SourceCloseable)
	: SourceCloseable
{
	override fun getSource(): SourceStatus
			= delegate.getSource()

	override fun close() {
		delegate.close()
	}

	override fun toString(): String {
		return javaClass.simpleName + '(' + delegate + ')'
	}
}
