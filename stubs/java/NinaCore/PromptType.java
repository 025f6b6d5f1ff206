// Stand-in for the absent speech SDK core (NinaCore): kinds of prompt text, written from its callers.
package NinaCore;

public enum PromptType {
    TEXT, SSML, URI
}
