/*
 * Defines the pins, globals and help text of a block documented as driving up to five on/off
 * sections and one analog section toward a requested power X. The constructor hands the block key,
 * the short caption and a count of four to AGlobalVarsOperation. The overridden hooks supply the
 * block's parts: allocGlobals reserves four globals from the page's editor, initWidth fixes the
 * width, and createPins lays out twelve inputs and six outputs.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.SyntaxError;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AGlobalVarsOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

// Управление дискретным исполнительным устройством
public class ActuatorD extends AGlobalVarsOperation {
    static public String libName = "Дискретный ИМ";
    static public String libDoc = "Предназначен для управления группой дискретных исполнительных механизмов (вкл/выкл) и одним аналоговым ИМ (0-10 В)." +
            "<p>Типичное применение этого блока - управление секциями электрокалорифера, или компрессорно-конденсаторными блоками (ККБ)." +
            "<p>Блок обеспечивает поддержание заданной мощности <i>X</i>, включая и выключая дискретные выходы <i>on1</i>...<i>on5</i> " +
            "в соответствии с мощностью каждой секции." +
            "Для точного поддержания мощности используется аналоговая секция (выход <i>A</i>). " +
            "Если мощность аналоговой секции (<i>PA</i>) равна нулю или недостаточна для поддержания заданной мощности, " +
            "то одна из дискретных секций будет работать в режиме широтно-импульсной модуляции (ШИМ)." +
            "<p>Другой пример использования блока - медленный ШИМ-регулятор. Для такого режима задайте мощности всех секций, кроме P1 равными нулю." +
            "<p>Входы:" +
            "<ul><li><b>work</b> - Разрешение работы блока. Если на этом входе 0, то все выходы блока =0." +
            "<li><b>X</b> - Заданная выходная мощность (от 0 до 100%). Сюда подключается выход ПИ, или ПИД-регулятора." +
            "<li><b>P1...P5, PA</b> - Мощность соответствующей секции (в киловаттах, или %). " +
            "Доля участия секции в выходной мощности равна мощности этой секции, деленной на сумму всех мощностей. " +
            "Задайте нулевые значения для незадействованных секций." +
            "<li><b>type</b> - Тип управления секциями (0 - приоритетный, 1 - комфортный). " +
            "Определяет, какая из дискретных секций будет работать в режиме ШИМ. " +
            "При «Комфортном» управлении обеспечивается минимально возможный перепад температур в подаваемом в помещение воздухе. " +
            "При «Приоритетном» управлении максимальная нагрузка приходится на секцию с наименьшим номером и убывает с возрастанием номера секции " +
            "(аналоговая секция имеет максимальный приоритет). " +
            "Такой подход позволяет экономить ресурс контакторов или сосредоточить нагрузку на специальных контакторах для первых секций (например, симисторных)." +
            "<li><b>tA</b> - Интервал воздействия на аналоговую секцию (в секундах)." +
            "<li><b>tPWM</b> - Период ШИМ (в секундах)." +
            "<li><b>dtPW</b> - Квант (минимальный импульс) ШИМ (в секундах).</ul>" +
            "<p>Выходы:" +
            "<ul><li><b>on1..on5</b> - Управление соответствующим дискретным ИМ (секциями). Подключаются к дискретным выходам контроллера." +
            "<li><b>A</b> - Управление аналоговым ИМ (секцией). Подключается к аналоговому выходу контроллера. От 0 до 100%.</ul>";

    public ActuatorD(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
        // The 4 here agrees with the four globals slots, 0 to 3, that allocGlobals fills, so the
        // two must change together.
        super(page, src, "ActuatorD", "   ActD", 4);
    }

    @Override
    protected void allocGlobals() throws SyntaxError {
        // Slots 0 to 2 get type code 2, the code AddI uses for integers, and slot 3 gets code 3,
        // the real-number code of AddF; each starts at 0.0.
        globals[0] = page.editor.allocGlobalVar(2, 0.0);
        globals[1] = page.editor.allocGlobalVar(2, 0.0);
        globals[2] = page.editor.allocGlobalVar(2, 0.0);
        globals[3] = page.editor.allocGlobalVar(3, 0.0);
    }

    @Override
    protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
        // The width is 4 whatever the JSON source holds.
        return 4;
    }

    @Override
    protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        // 12 входов; 6 выходов - 5 дискретных (вкл/выкл), 1 аналоговый
        inputs.add(new InputPin(this, 1, "work", 0));
        // Pins enter the list in one order, while the last argument numbers them separately.
        // Inputs use each of 0 to 11 once, so X, added last, is 1, P1 to P5 are 2 to 6, and PA is
        // 7. Type codes follow the same scheme as allocGlobals: work is 1, like And's boolean
        // pins, the mode and timing inputs are 2, and the powers and X are 3.
        inputs.add(new InputPin(this, 2, "type", 8));
        inputs.add(new InputPin(this, 2, "tA", 9));
        inputs.add(new InputPin(this, 2, "tPWM", 10));
        inputs.add(new InputPin(this, 2, "dtPWM", 11));
        inputs.add(new InputPin(this, 3, "PA", 7));
        inputs.add(new InputPin(this, 3, "P1", 2));
        inputs.add(new InputPin(this, 3, "P2", 3));
        inputs.add(new InputPin(this, 3, "P3", 4));
        inputs.add(new InputPin(this, 3, "P4", 5));
        inputs.add(new InputPin(this, 3, "P5", 6));
        inputs.add(new InputPin(this, 3, "X", 1));

        // The five on/off outputs are numbered 0 to 4 with code 1, while the analog output A takes
        // number 7 and code 3, leaving 5 and 6 unused among output numbers.
        outputs.add(new OutputPin(this, 1, "on1", 0));
        outputs.add(new OutputPin(this, 1, "on2", 1));
        outputs.add(new OutputPin(this, 1, "on3", 2));
        outputs.add(new OutputPin(this, 1, "on4", 3));
        outputs.add(new OutputPin(this, 1, "on5", 4));
        outputs.add(new OutputPin(this, 3, "A", 7));
    }
}
