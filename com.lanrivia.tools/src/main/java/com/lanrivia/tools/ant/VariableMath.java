package com.lanrivia.tools.ant;

import org.apache.tools.ant.BuildException;

/**
 * This tool is used to add, subtract, multiply or divide two variables.  The math operation result is saved
 * in the property specified with the name field.  Note: for division it is an integer division not a 
 * floating point division so 3/2 = 1.
 *
 */
public class VariableMath extends AbstractToolTask{
   
    // operations
    private static final int OPERATION_PLUS   = 1;
    private static final int OPERATION_MINUS  = 2;
    private static final int OPERATION_TIMES  = 4;
    private static final int OPERATION_DIVIDE = 8;
    
    // data
    private String arg1=null;
    private String arg2=null;
    private String operation = null;
    private int operInt=0;
    private String name=null;
    
    /*
     *  Execute the operation
     * @see com.lanrivia.tools.ant.AbstractToolTask#executeOperation()
     */
    protected void executeOperation() throws BuildException {
        
        long arg1Long = 0;
        try{
            arg1Long = Long.parseLong(arg1);
        }catch(NumberFormatException e){
            logOperation("arg1 is an invalid number setting it to 0(zero)");
        }
        long arg2Long = 0;
        try{
            arg2Long = Long.parseLong(arg2);
        }catch(NumberFormatException e){
            logOperation("arg2 is an invalid number setting it to 0(zero)");
        }
       
        long res = 0;
        String result = null;
        switch(operInt){
            case OPERATION_PLUS:
                res = arg1Long + arg2Long;
                result = Long.toString(res);
                break;
            case OPERATION_MINUS:
                res = arg1Long - arg2Long;
                result = Long.toString(res);
                break;
            case OPERATION_TIMES:
                res = arg1Long * arg2Long;
                result = Long.toString(res);
                break;
            case OPERATION_DIVIDE:
                if(arg2Long == 0){
                    logOperation("arg2 is 0(zero) this would cause a divide by zero the result is set to 0(zero)");
                    res = 0;
                }else
                    res = arg1Long / arg2Long;
                result = Long.toString(res);
                break;
            default:
                break;
        }
        
        getProject().setProperty (name, result);
    }

    /*
     * 
     * @see com.lanrivia.tools.ant.AbstractToolTask#validateOperation()
     */
    protected void validateOperation() throws BuildException{
        
        if(arg1 == null || arg1.length() == 0)
            throw new BuildException("arg1 of must be specified and can not have a zero length");
        
        if(arg2 == null || arg2.length() == 0)
            throw new BuildException("arg2 of must be specified and can not have a zero length");
        
        if(operation == null || operation.length() == 0)
            throw new BuildException("operation of must be specified and can not have a zero length");
        
        if(name == null || name.length() == 0)
            throw new BuildException("name of must be specified and can not have a zero length");
        
        translateOperation();
    }
    
    
    /**
     * @return true if the argument is a integer number
     */
    private boolean isNumber(String arg){
        
        String argIn = arg.trim();
        boolean ret = true;
        int len = argIn.length();
        for(int i = 0 ; i < len;i++){
            if(!Character.isDigit(argIn.charAt(i)))
                ret = false;
        }
        return ret;
    }
    
    /**
     * A convenience method that translates the operation string to an integer value.
     */
    private void translateOperation(){
        
        if(operation.trim().equals("+"))
            operInt = OPERATION_PLUS;
        else if(operation.trim().equals("-"))
            operInt = OPERATION_MINUS;
        else if(operation.trim().equals("*"))
            operInt = OPERATION_TIMES;
        else if(operation.trim().equals("/"))
            operInt = OPERATION_DIVIDE;
        else
            throw new BuildException("operation must be +, -, *, or /");
    }
    
    /**
     * @return Returns the arg1.
     */
    public String getArg1(){
        return arg1;
    }
    
    /**
     * @param arg1 The arg1 to set.
     */
    public void setArg1(String arg1){
        this.arg1 = arg1;
    }
    
    /**
     * @return Returns the arg2.
     */
    public String getArg2(){
        return arg2;
    }
    
    /**
     * @param arg2 The arg2 to set.
     */
    public void setArg2(String arg2){
        this.arg2 = arg2;
    }
    
    /**
     * @return Returns the operation.
     */
    public String getOperation(){
        return operation;
    }
    
    /**
     * @param operation The operation to set.
     */
    public void setOperation(String operation){
        this.operation = operation;
    }
         
    /**
     * @return Returns the property name.
     */
    public String getName(){
        return name;
    }
    
    /**
     * @param property The property name to set.  This name is the name of the 
     * 			property where the result is stored
     */
    public void setName(String property){
        this.name = property;
    }
    
   
}
