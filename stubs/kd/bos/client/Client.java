// Stand-in of the host platform: the line-command client; reads commands from a file or standard input and prints every effect.
package kd.bos.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.Store;

/**
 * Commands, one a line ("#" starts a comment; a value with blanks goes in double quotes):
 * data FILE | open FORMID [name=value ...] (billFormId=ENTITY: a list, pkId=PK: a bill, status=ADDNEW|EDIT|VIEW;
 * values: true/false are booleans, 12L a long, the rest text) | set FIELD VALUE [ROW] | click KEY | item KEY | op KEY |
 * select CONTROL ROW[,ROW...] | link FIELD ROW | confirm Yes|No|OK|Cancel | return DATA | event NAME [ARGS] | close | print
 */
public final class Client {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private Client() {
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        BufferedReader in = args.length > 0 ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                run(line).forEach(out::println);
            } catch (RuntimeException e) {
                Host.effects().forEach(out::println);
                out.println("exception: " + e + (e.getCause() == null ? "" : " (" + e.getCause() + ")"));
            }
            Host.clearEffects();
        }
    }

    /** Runs one command; the lines it prints. */
    public static List<String> run(String line) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            tokens.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        String rest = tokens.size() > 1 ? line.trim().substring(tokens.get(0).length()).trim() : "";
        IFormView view = Host.current();
        List<String> printed = new ArrayList<>();
        if (view == null && !"data".equals(tokens.get(0)) && !"open".equals(tokens.get(0))) {
            throw new IllegalStateException("no form is open");
        }
        switch (tokens.get(0)) {
            case "data":
                Store.load(tokens.get(1));
                break;
            case "open":
                FormShowParameter p = parameter(tokens);
                if (view == null) {
                    Host.open(p);
                } else {
                    view.showForm(p);
                }
                break;
            case "set":
                Host.set(view, tokens.get(1), "null".equals(tokens.get(2)) ? null : tokens.get(2), tokens.size() > 3 ? Integer.parseInt(tokens.get(3)) : -1);
                break;
            case "click":
                Host.click(view, tokens.get(1));
                break;
            case "item":
                Host.item(view, tokens.get(1));
                break;
            case "op":
                Host.op(view, tokens.get(1));
                break;
            case "select":
                Host.select(view, tokens.get(1), Arrays.stream(tokens.get(2).split(",")).mapToInt(Integer::parseInt).toArray());
                break;
            case "link":
                Host.link(view, tokens.get(1), Integer.parseInt(tokens.get(2)));
                break;
            case "confirm":
                Host.confirm(view, MessageBoxResult.valueOf(tokens.get(1)));
                break;
            case "return":
                Host.returnData(view, rest);
                break;
            case "event":
                Host.event(view, null, tokens.get(1), tokens.size() > 2 ? rest.substring(tokens.get(1).length()).trim() : null);
                break;
            case "close":
                Host.close(view);
                break;
            case "print":
                printed.addAll(Host.print(view));
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + tokens.get(0));
        }
        List<String> lines = Host.effects();
        lines.addAll(printed);
        return lines;
    }

    private static FormShowParameter parameter(List<String> tokens) {
        String formId = tokens.get(1);
        String billFormId = null;
        String pkId = null;
        for (String a : tokens.subList(2, tokens.size())) {
            if (a.startsWith("billFormId=")) {
                billFormId = a.substring(11);
            } else if (a.startsWith("pkId=")) {
                pkId = a.substring(5);
            }
        }
        FormShowParameter p;
        if (billFormId != null) {
            p = new ListShowParameter();
            ((ListShowParameter) p).setBillFormId(billFormId);
            ((ListShowParameter) p).setLookUp("bos_listf7".equals(formId));
        } else if (pkId != null) {
            p = new BillShowParameter();
            ((BillShowParameter) p).setPkId(pkId.matches("-?\\d+") ? (Object) Long.valueOf(pkId) : pkId);
            p.setStatus(OperationStatus.EDIT);
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        for (String a : tokens.subList(2, tokens.size())) {
            int eq = a.indexOf('=');
            String name = a.substring(0, Math.max(eq, 0));
            String value = a.substring(eq + 1);
            if (eq <= 0 || "billFormId".equals(name) || "pkId".equals(name)) {
                continue;
            }
            if ("status".equals(name)) {
                p.setStatus(OperationStatus.valueOf(value));
            } else {
                p.setCustomParam(name, "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value)
                        : value.matches("-?\\d+L") ? (Object) Long.valueOf(value.substring(0, value.length() - 1)) : value);
            }
        }
        return p;
    }
}
