/*
 * Holds named text templates in a shared instance and fills the positional placeholders $1$, $2$
 * and so on with the given parameters. The constructor registers a single empty template under one
 * name, so render returns null for any other name.
 */
package app.security;

import java.util.HashMap;

public class TemplateManager {

    HashMap templates;

    static TemplateManager instance = new TemplateManager();

    public synchronized static TemplateManager getInstance() {

        return instance;
    }



    private TemplateManager() {

        templates = new HashMap(5);

        String name = "incompletetest";
        StringBuffer template = new StringBuffer();
        templates.put(name, template);

        System.out.println("Template Manager Digested: " + name + " :\r\n " + template);
    }


    public String render(String name, String[] params) {
        if (params == null || params.length == 0) {
            return templates.get(name) == null ? null : templates.get(name).toString();
        }
        StringBuffer rendered = (StringBuffer)templates.get(name);
        if (rendered == null) {
            return null;
        }
        // Works on a copy so rendering never changes the stored template.
        StringBuffer buffer = new StringBuffer(rendered.toString());
        // Replaces every $n$ with params[n-1] and resumes searching after the inserted text, so a
        // parameter holding its own marker is not expanded again; "Hi $1$" with {"Ann"} gives "Hi
        // Ann". Parameters are applied in order, so text inserted for $1$ that contains "$2$" is
        // replaced on the next pass.
        for (int count = 0; count < params.length; count++) {
            String param = "$" + (count+1) + "$";
            int index = buffer.indexOf(param);
            while (index >= 0) {
                buffer.delete(index, index + param.length());
                buffer.insert(index, params[count]);
                index = buffer.indexOf(param, index + params[count].length());
            }
        }
        return buffer.toString();
    }

    public static void main(String []args) {
        // Builds a separate instance instead of calling getInstance, and the requested name is not
        // registered, so this prints null.
        TemplateManager mgr = new TemplateManager();

        String output = mgr.render("reviewpostedemail.tmpl",
                                   new String[] {
                                   "aaaaa",
                                   "bbbbb",
                                   "ccccc",
                                   "ddddd",
                                   "eeeee"});

        System.out.println(output);
    }

}
