// Stand-in for the host's Kotlin entity layer (Xd): what happens to a link when one of its ends is deleted.
package kotlinx.dnq.link

enum class OnDeletePolicy { FAIL, CLEAR, CASCADE }
