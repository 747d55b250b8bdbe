// Stand-in for the host's search API: a field that queries can name.
package jetbrains.youtrack.api.parser

interface IField
