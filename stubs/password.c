/*
 * Stand-in for the native "password" library (the password service) of COM.sun.ir.password.Password:
 * checkPassword only. It reads the password file named by the Java system property
 * "password.file" on each call: one "login:password" line a user, ":default" after the password
 * when it is a default one. Matching pair: returns; default password: DefaultPasswordException;
 * wrong password or unknown login: PasswordException("Password ..."); file unreadable:
 * PasswordException naming the service.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jboolean fail(JNIEnv *env, const char *cls, const char *msg)
{
	jclass c = (*env)->FindClass(env, cls);
	if (c != NULL)
		(*env)->ThrowNew(env, c, msg);
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_COM_sun_ir_password_Password_checkPassword(JNIEnv *env, jclass cls, jstring jlogin, jstring jpassword)
{
	const char *exc = "COM/sun/ir/password/PasswordException";
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
		"(Ljava/lang/String;)Ljava/lang/String;");
	jstring jfile = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
		(*env)->NewStringUTF(env, "password.file"));
	const char *file, *login, *password;
	char line[1024];
	int found = 0, matched = 0, isDefault = 0;
	FILE *in;

	if (jfile == NULL)
		return fail(env, exc, "Service error: property password.file is not set");
	if (jlogin == NULL || jpassword == NULL)
		return fail(env, exc, "Password missing");
	file = (*env)->GetStringUTFChars(env, jfile, NULL);
	in = fopen(file, "r");
	(*env)->ReleaseStringUTFChars(env, jfile, file);
	if (in == NULL)
		return fail(env, exc, "Service error: cannot read the password file");

	login = (*env)->GetStringUTFChars(env, jlogin, NULL);
	password = (*env)->GetStringUTFChars(env, jpassword, NULL);
	while (!found && fgets(line, sizeof line, in) != NULL) {
		char *name = strtok(line, ":\r\n");
		char *pass = strtok(NULL, ":\r\n");
		char *mark = strtok(NULL, ":\r\n");
		if (name != NULL && pass != NULL && strcmp(name, login) == 0) {
			found = 1;
			matched = strcmp(pass, password) == 0;
			isDefault = mark != NULL && strcmp(mark, "default") == 0;
		}
	}
	fclose(in);
	(*env)->ReleaseStringUTFChars(env, jlogin, login);
	(*env)->ReleaseStringUTFChars(env, jpassword, password);

	if (!matched)
		return fail(env, exc, found ? "Password incorrect" : "Password check failed: unknown login");
	if (isDefault)
		return fail(env, "COM/sun/ir/password/DefaultPasswordException", "Password is a default password");
	return JNI_TRUE;
}
