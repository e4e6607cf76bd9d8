// Stand-in for the protection layer's string decoder: it hands back the text it is given and decodes nothing.
package es.zensavia.transport.key;

final class c$d {

    private c$d() {
    }

    static String g(String text) {
        return text;
    }
}
