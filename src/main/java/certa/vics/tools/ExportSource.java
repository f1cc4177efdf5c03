/*
 * Writes a compiled Program back out as line-oriented source text. It starts with a block of '#'
 * memory-usage lines and header keys, then prints the variable blocks, Modbus map, strings,
 * schedules, archive, windows, keys and code, and finishes with "End" and the program's extra
 * data. printSource fixes the section order and hands each section to a private printer that
 * writes to the same PrintWriter, so the Program and the writer are the only shared state. main
 * loads the file named by its first argument and prints that program's source to standard output.
 */
package certa.vics.tools;

import certa.vics.Utils;
import certa.vics.compiler.Archive;
import certa.vics.compiler.Argument;
import certa.vics.compiler.CodeBlock;
import certa.vics.compiler.Command;
import certa.vics.compiler.Device;
import certa.vics.compiler.ModbusBlock;
import certa.vics.compiler.ModbusReg;
import certa.vics.compiler.Program;
import certa.vics.compiler.Schedule;
import certa.vics.compiler.StringList;
import certa.vics.compiler.Variable;
import certa.vics.compiler.VariablesBlock;
import certa.vics.compiler.Window;
import certa.vics.compiler.WindowString;

import java.io.PrintWriter;
import java.util.ArrayList;

/* 
 * Выгрузка source-файла из скомпилированной программы
 */
public class ExportSource 
{
    /**
     * The class holds only static methods, so the private constructor keeps it from being
     * instantiated.
     */
    private ExportSource()
    {
    }

    /**
     * Sections come out in a fixed order. fbd set to true leaves out user constants, user
     * variables and code, but still writes the system variables, Modbus, display, schedule and
     * archive sections.
     */
    public static void printSource(Program program, PrintWriter out, boolean fbd)
    {
        //статистика
        out.println("# Memory usage (bytes)");
        // Each memory line shows the program's usage next to the limit taken from the Device, so
        // overflow can be seen at a glance.
        out.println("#   RAM:         " + program.getRamSize() + ",   (max: " + program.device.RamSize + ")");
        out.println("#   EEPROM:      " + program.getStoreSize() + ",   (max: " + program.device.EepromSize + ")");
        out.println("#   NVRAM:       " + program.getExtSize() + ",   (max: " + program.device.NvramSize + ")");
        out.println("#   FLASH:       " + program.getFlashSize() + ",   (max: " + program.device.FlashSize + ")");
        // System data is the flash gap between FlashStart and CodeStart. For example, FlashStart 0
        // and CodeStart 256 gives 256. The schedule figure that follows is printed as a fixed 60,
        // not computed.
        out.println("#     system data:  " + (program.device.CodeStart - program.device.FlashStart));
        if (program.hasSchedule()) out.println("#     schedule:     60");
        out.println("#     code:         " + program.getAllCodeSize());
        out.println("#     modbus:       " + program.getModbusSize());
        out.println("#     RAM init:     " + program.getRamInitSize());
        if (program.hasDisplay()) out.println("#     windows:      " + program.getWindowsSize());
        if (program.hasArchive()) out.println("#     arc. strings: " + program.archive.getFlashSize());
        out.println("#     constants:    " + program.getConstSize());
        // A blank line separates the commented statistics from the source keys.
        out.println();
        //версия
        out.println("FileVersion " + program.fileVersion);
        //ID
        out.println("ID " + (Utils.strEmpty(program.id) ? "_" : program.id.replace(' ', '_')));
        out.println("CodeCRC " + program.codeCrc);
        //файл описателя
        out.println("Target " + program.device.PropsFile);
        //секция констант
        printVars(program.device.SysOutVars, out, true);
        printVars(program.device.SysStoreVars, out, true);
        printVars(program.device.SysExtVars, out, true);
        if (!fbd)
        {
            printVars(program.Constants, out, false);
            //секция переменных       
            printVars(program.RamVars, out, false);
            printVars(program.ExtVars, out, false);
            printVars(program.StoreVars, out, false);
        }
        //Modbus
        out.println("Modbus");
        // Each register list is printed with its own prefix, and the list index becomes the
        // register number.
        printModbus(program.Modbus, program.Modbus.Inputs, "input", out);
        printModbus(program.Modbus, program.Modbus.Coils, "coil", out);
        printModbus(program.Modbus, program.Modbus.IRs, "ir", out);
        printModbus(program.Modbus, program.Modbus.HRs, "hr", out);
        out.println("EndModbus");
        //секция строк
        if (program.hasDisplay())
        {
            printStrings(program, out);
        }
        //секция расписаний
        if (program.hasSchedule())
        {
            printSchedules(program, out);
        }
        //секция архивных данных
        if (program.hasArchive())
        {
            out.println("Archive");
            Archive arc = program.archive;
            // Every archive slot is written, including slots with no variable. Those print "0", so
            // later entries keep their positions.
            for (int i = 0; i < arc.size(); i++)
            {
                Variable v = arc.getVar(i);
                if (v != null)
                {
                    // The variable's full name is followed by the source text of the slot's two
                    // strings.
                    out.println("  " + v.fullName() + " " + arc.getString1(i).getSource() + " " + arc.getString2(i).getSource());
                }
                else
                {
                    out.println("  0");
                }
            }
            out.println("EndArchive");
        }
        //секция описания окон
        if (program.hasDisplay())
        {
            printWindows(program, out);
            printKeys(program, out);
        }
        //секция кода
        if (!fbd)
        {
            // Stored source lines are echoed verbatim when present. Only when codeSource is empty
            // is the code rebuilt from the main block's commands and then the subroutines.
            if (program.codeSource.size() > 0)
            {
                for (String s : program.codeSource)
                    out.println(s);
            }
            else
            {
                printCodeBlock(program.MainCode, program.device, out);
                printSubs(program, out);
            }
        }
        //конец
        out.println("End");
        //экстра-данные
        out.println(program.extraData);
    }

    /**
     * Prints the block name, one line per non-hidden variable in the iteration order of vd.map,
     * and then "End" plus the block name. Each line has the form "  type.name = values # comment".
     */
    private static void printVars(VariablesBlock vd, PrintWriter out, boolean sysInit)
    {
        String init;
        out.println(vd.name);
        for (Variable v : vd.map.values())
        {
            if (v.hidden) continue;
            init = "";
            // An array is written with values when any of its items has one.
            boolean hasInit = v.hasInitValue();
            if (v.arrayItems != null)
                for (Variable v1 : v.arrayItems)
                    hasInit |= v1.hasInitValue();
            if (hasInit)
            {
                init = " = ";
                // Type 3 values go through numToString and all other types through Round. The same
                // choice is made per item in the loop below.
                if (v.type == 3)
                    init += Utils.numToString(v.initValue);
                else
                    init += Utils.Round(v.initValue);
                // The first value comes from v itself, and the loop then appends items from index
                // 1 on. A three-item array therefore writes v's value followed by items 1 and 2.
                if (v.arrayItems != null)
                {
                    for (int i = 1; i < v.arrayItems.length; i++)
                    {
                        Variable v1 = v.arrayItems[i];
                        if (v1.type == 3)
                            init += " " + Utils.numToString(v1.initValue);
                        else
                            init += " " + Utils.Round(v1.initValue);
                    }
                }
            }
            else if (sysInit)
                continue;
            String comment = (Utils.strEmpty(v.comment) || sysInit) ? "" : " # " + v.comment;
            // An array is written once, as arrayName plus its length in braces. For example, a
            // length-4 array writes "{4}" after the name.
            if (v.arrayItems != null)
                out.println("  " + Variable.typeToString(v.type) + "." + v.arrayName() + "{" + v.arrayItems.length + "}" + init + comment);
            else
                out.println("  " + Variable.typeToString(v.type) + "." + v.name + init + comment);
        }
        out.println("End" + vd.name);
    }

    /**
     * Writes one line per register slot. The prefix joined to the index forms the register name,
     * such as "hr5". Slots that the block reports as empty print "0" instead of a variable.
     */
    private static void printModbus(ModbusBlock block, ArrayList<ModbusReg> list, String prefix, PrintWriter out)
    {
        for (int i = 0; i < list.size(); i++)
        {
            ModbusReg r =  list.get(i);
            if (!block.isEmpty(r))
            {
                String k = "";
                // Type 3 variables also carry their digit count after " $ ". For example, with 2
                // digits the line is "  hr5 name $ 2".
                if (r.var.type == 3) k = " $ " + r.digits;
                out.println("  " + prefix + i + " " + r.var.fullName() + k);
            }
            else
            {
                out.println("  " + prefix + i + " 0");
            }
        }
    }

    /**
     * The main block is wrapped in its own name and "End" plus that name. Subroutines instead use
     * "Sub name" and "EndSub".
     */
    private static void printCodeBlock(CodeBlock cb, Device device, PrintWriter out)
    {
        out.println(cb.Name);
        printCode(cb, device, out);
        out.println("End" + cb.Name);
    }

    private static void printSubs(Program program, PrintWriter out)
    {
        for (CodeBlock cb : program.Subs.values())
        {
            out.println("Sub " + cb.Name);
            printCode(cb, program.device, out);
            out.println("EndSub");
        }
    }

    /**
     * Before each command, every label whose offset equals the command's offset is printed as
     * ":label", so several labels at one offset all appear. The whole label map is scanned for
     * every command, and a label whose offset matches no command is never written.
     */
    private static void printCode(CodeBlock cb, Device device, PrintWriter out)
    {
        for (Command ci : cb.Items)
        {
            //печать меток, которые были в коде
            for (String s : cb.Labels.keySet())
            {
                if (cb.Labels.get(s).intValue() == ci.offset)
                {
                    out.println(":" + s);
                }
            }
            //печать команды
            String s = "  " + ci.cmdDef.Name;
            // END, ENDI and RET are matched by identity against the device's CommandMap entries
            // and written behind '#', so they come out as comments.
            if (ci.cmdDef == device.CommandMap.get("END")
            		|| ci.cmdDef == device.CommandMap.get("ENDI")
            		|| ci.cmdDef == device.CommandMap.get("RET"))
            {
            	//коммент
                s = "#" + s;
            }
            //печать аргов
            for (Argument arg : ci.Args)
            {
                // The argument Type chooses both the cast and the format: 1 is an Integer, 5
                // prints nothing, and 2 is a Variable. Any other type is cast to String. A Value
                // that does not match its Type throws ClassCastException.
                if (arg.Type == 1)
                {
                    s += " " + ((Integer) arg.Value);
                }
                else if (arg.Type == 5)
                {
                    //none
                }
                else if (arg.Type == 2)
                {
                	//хак для массивов
                    if (arg.def.IsArray)
                        s += " " + ((Variable) arg.Value).fullArrayName();
                    else
                        s += " " + ((Variable) arg.Value).fullName();
                }
                else
                {
                    s += " " + ((String) arg.Value);
                }
            }
            //печать
            out.println(s);
        }
    }

    /**
     * Each string list is printed with its entries numbered from 0 in list order.
     */
    private static void printStrings(Program program, PrintWriter out)
    {
        for (StringList sl : program.Strings.values())
        {
            out.println("Strings " + sl.Name);
            int i = 0;
            for (WindowString str : sl.Strings)
            {
                out.println("  " + i + " " + str.getSource() );
                i++;
            }
            out.println("EndStrings");
        }
    }

    /**
     * The flags choose which directions are written. A link that points back to the window itself
     * is written as "0".
     */
    private static void printWindowLinks(Window w, boolean up, boolean down, boolean left, boolean right, PrintWriter out)
    {
        if (up) out.println("  up " + (w.upLink != w ? w.upLink.Name : "0"));
        if (down) out.println("  down " + (w.downLink != w ?  w.downLink.Name : "0"));
        if (left) out.println("  left " + (w.leftLink != w ? w.leftLink.Name : "0"));
        if (right) out.println("  right " + (w.rightLink != w ? w.rightLink.Name : "0"));
    }

    private static void printSchedules(Program program, PrintWriter out)
    {
        // Schedule slots can be null, and those are skipped. The printed number comes from
        // s.number, not from the slot position.
        for (Schedule s : program.Schedules.items)
        {
            if (s == null) continue;
            out.println("Schedule " + s.number);
            out.println("  strict " + (s.strict ? "1" : "0"));
            if (s.var != null)
            {
                out.println("  var " + s.var.fullName());
                // Digits are printed only for type 3. Min and max are printed for type 3, or for
                // type 2 without a strings list, and both are formatted with s.digits.
                if (s.var.type == 3)
                {
                    out.println("  digits " + Integer.toString(s.digits));
                }
                if (s.var.type == 3
                		|| (s.var.type == 2 && s.strings == null))
                {
                    out.println("  min " + Utils.FormatDouble(s.min, s.digits));
                    out.println("  max " + Utils.FormatDouble(s.max, s.digits));
                }
                if (s.strings != null) out.println("  strings " + s.strings.Name);
            }
            if (s.enabled != null) out.println("  enable " + s.enabled.fullName());
            // Seven day arrays are written as day1 through day7. Any day whose encoding is empty
            // is left out, so the numbering can skip.
            for (int i = 0; i < 7; i++)
            {
                String ts = s.encodeArray(i);
                if (Utils.strEmpty(ts)) continue;
                out.println("  day" + (i + 1) + " " + ts);
            }
            out.println("EndSchedule");
        }
    }

    /**
     * Each window gets a "Window" header and a visible line, except for PASSWORD windows, which
     * omit visible. Then the fields for its type follow. The edit, schedule and archive types
     * write no down link, and PASSWORD writes only left and right.
     */
    private static void printWindows(Program program, PrintWriter out)
    {
        for (Window w : program.Windows.values())
        {
            out.println("Window " + w.fullName());
            if (w.type != Window.WindowType.PASSWORD) out.println("  visible " + ((w.visible != null) ? w.visible.fullName() : "0"));
            if (w.type == Window.WindowType.STATIC)
            {
                out.println("  title " + w.title.getSource());
                out.println("  text " + w.text.getSource());
                printWindowLinks(w, true, true, true, true, out);
            }
            else if (w.type == Window.WindowType.DISP_NUM)
            {
                out.println("  title " + w.title.getSource());
                out.println("  var " + w.var.fullName());
                if (w.var.type == 3)
                {
                    out.println("  digits " + w.digits);
                }
                printWindowLinks(w, true, true, true, true, out);
            }
            else if (w.type == Window.WindowType.DISP_TEXT)
            {
                out.println("  title " + w.title.getSource());
                out.println("  var " + w.var.fullName());
                out.println("  strings " + w.strings.Name);
                printWindowLinks(w, true, true, true, true, out);
            }
            else if (w.type == Window.WindowType.EDIT_NUM)
            {
                out.println("  title " + w.title.getSource());
                out.println("  var " + w.var.fullName());
                if (w.var.type == 3)
                {
                    out.println("  digits " + w.digits);
                }
                // Min and max are written only when the variable is type 2 or 3.
                if ((w.var.type == 2) || (w.var.type == 3))
                {
                    out.println("  min " + w.min);
                    out.println("  max " + w.max);
                }
                printWindowLinks(w, true, false, true, true, out);
            }
            else if (w.type == Window.WindowType.EDIT_TEXT)
            {
                out.println("  title " + w.title.getSource());
                out.println("  var " + w.var.fullName());
                out.println("  strings " + w.strings.Name);
                printWindowLinks(w, true, false, true, true, out);
            }
            else if (w.type == Window.WindowType.INST_EDIT)
            {
                out.println("  title " + w.title.getSource());
                out.println("  var " + w.var.fullName());
                if (w.var.type == 3)
                {
                    out.println("  digits " + w.digits);
                }
                if ((w.var.type == 2) || (w.var.type == 3))
                {
                    out.println("  min " + w.min);
                    out.println("  max " + w.max);
                }
                printWindowLinks(w, true, false, true, true, out);
            }
            else if (w.type == Window.WindowType.PASSWORD)
            {
                out.println("  title " + w.title.getSource());
                out.println("  level " + w.level);
                printWindowLinks(w, false, false, true, true, out);
            }
            else if (w.type == Window.WindowType.TABLEEDIT)
            {
                // TABLEEDIT writes both variables with fullArrayName, has no title, and prints
                // only its up link, inline.
                out.println("  var " + w.var.fullArrayName());          //вызов fullArrayName специально
                out.println("  digits " + w.digits);
                out.println("  titleVar " + w.titleVar.fullArrayName());          //вызов fullArrayName специально
                out.println("  titleDigits " + w.titleDigits);
                out.println("  min " + w.min);
                out.println("  max " + w.max);
                out.println("  up " + (w.upLink != w ? w.upLink.Name : "0"));
            }
            else if (w.type == Window.WindowType.SCHEDULE)
            {
                out.println("  title " + w.title.getSource());
                out.println("  text " + w.text.getSource());
                // schedindex writes the window's schedule field as it is.
                out.println("  schedindex " + w.schedule);
                printWindowLinks(w, true, false, true, true, out);
            }
            else if (w.type == Window.WindowType.ARCHIVE)
            {
                out.println("  title " + w.title.getSource());
                out.println("  text " + w.text.getSource());
                printWindowLinks(w, true, false, true, true, out);
            }
            else
            {
                // An unknown type stops the export partway through. The lines already written stay
                // in the output, and main reports the exception's message.
                throw new IllegalStateException("Invalid window type: " + w.type);
            }
            out.println("EndWindow");
        }        
    }
    
    /**
     * KEYS and keyWindows are read in parallel by index. A key with no window is written as "0".
     */
    private static void printKeys(Program program, PrintWriter out)
    {
        out.println("Keys");
        for (int i = 0; i < Program.KEYS.length; i++)
        {
            Window w = program.keyWindows[i];
            out.println("  " + Program.KEYS[i] + " " + ((w != null) ? w.Name : "0"));
        }
        out.println("EndKeys");
    }
    
    /// <summary>
    /// Выгрузка source-файла
    /// </summary>
    public static void main(String[] args)
    {
        // Any Throwable during loading or printing is caught, and only its message is shown. The
        // stack trace is printed only when the "debug" system property is set.
        try
        {
        	if (args.length == 0)
        	{
        		System.out.println("Source file name is absent");
        		return;
        	}
            Program p = new Program();
            p.loadFromFile(args[0], true);
            // The writer is created with auto-flush, so every println reaches standard output
            // immediately, even if a later section throws.
            printSource(p, new PrintWriter(System.out, true), false);
        }
        catch (Throwable e)
        {
            System.out.println("");
            System.out.println("ERROR: " + e.getMessage());
            System.out.println("");
            if (System.getProperty("debug") != null) e.printStackTrace();
        }
    }
}
