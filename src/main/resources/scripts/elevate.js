// Starts its first argument, with the others as parameters, with administrator rights.
// Run by the launcher as: wscript.exe elevate.js <javaw> <arguments...>
var args = WScript.Arguments;
var parameters = "";
for (var i = 1; i < args.length; i++) {
    parameters += (i > 1 ? " " : "") + "\"" + args(i) + "\"";
}
new ActiveXObject("Shell.Application").ShellExecute(args(0), parameters, "", "runas", 1);
