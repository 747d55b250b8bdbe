// Stand-in for the host's search request factory: a request over all issues for a parsed query.
package jetbrains.charisma.smartui.parser.search

import jetbrains.charisma.smartui.persistent.Context
import jetbrains.youtrack.api.parser.RequestBuilder

class RequestBuilderFactory {
    fun newRequestBuilder(result: IParseResult, context: Context): RequestBuilder = RequestBuilder(result as ParseResult, context)
}
