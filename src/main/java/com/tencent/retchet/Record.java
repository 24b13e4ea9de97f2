package com.tencent.retchet;

import com.tencent.retchet.util.ASMUtils;

import org.objectweb.asm.Type;

/**
 * One line of the merge mapping: where an old method went.
 * Type 1: an instance method became static, its receiver the new first parameter.
 * Type 2: a static method merged with the flag first; argInfo maps its arguments.
 * Type 3: a static method merged with its arguments leading and the flag, pos, last.
 * The line is "type oldClass oldName oldDesc newClass newName newDesc pos"; a type-2 line has
 * argInfo.mWhich as pos and then the new index of each old argument, comma-separated.
 */
public class Record {
    public int type;
    public String oldClassName;
    public String oldMethodName;
    public String oldMethodDesc;
    public String newClassName;
    public String newMethodName;
    public String newMethodDesc;
    public int pos;
    public NewOldMethodArgMapInfo argInfo;

    public Record(int type, String oldClassName, String oldMethodName, String oldMethodDesc,
                  String newClassName, String newMethodName, String newMethodDesc, int pos) {
        this.type = type;
        this.oldClassName = oldClassName;
        this.oldMethodName = oldMethodName;
        this.oldMethodDesc = oldMethodDesc;
        this.newClassName = newClassName;
        this.newMethodName = newMethodName;
        this.newMethodDesc = newMethodDesc;
        this.pos = pos;
    }

    public Record(String line) {
        String[] fields = line.trim().split(" ");
        type = Integer.parseInt(fields[0]);
        oldClassName = fields[1];
        oldMethodName = fields[2];
        oldMethodDesc = fields[3];
        newClassName = fields[4];
        newMethodName = fields[5];
        newMethodDesc = fields[6];
        pos = Integer.parseInt(fields[7]);
        if (type == 2) {
            argInfo = new NewOldMethodArgMapInfo();
            argInfo.mWhich = pos;
            Type[] oldTypes = Type.getArgumentTypes(oldMethodDesc);
            argInfo.mMap = new NewOldMethodArgMapInfo.IndexTypeMap[oldTypes.length];
            for (int j = 0; j < oldTypes.length; j++) {
                int newIndex = Integer.parseInt(fields[8].split(",")[j]);
                argInfo.mMap[j] = new NewOldMethodArgMapInfo.IndexTypeMap(oldTypes[j], newIndex);
            }
        }
    }

    public String getOldKey() {
        return ASMUtils.toString(oldClassName, oldMethodName, oldMethodDesc);
    }

    public String getNewKey() {
        return ASMUtils.toString(newClassName, newMethodName, newMethodDesc);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(type).append(' ').append(oldClassName).append(' ').append(oldMethodName).append(' ')
                .append(oldMethodDesc).append(' ').append(newClassName).append(' ').append(newMethodName)
                .append(' ').append(newMethodDesc).append(' ');
        if (type != 2) {
            return sb.append(pos).toString();
        }
        sb.append(argInfo.mWhich);
        for (int j = 0; j < argInfo.mMap.length; j++) {
            sb.append(j == 0 ? ' ' : ',').append(argInfo.mMap[j].mNewIndex);
        }
        return sb.toString();
    }
}
