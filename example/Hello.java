/*
 * The example application: greets the names that its descriptor passes as arguments.
 */
public class Hello {

	public static void main(String[] args) {
		System.out.println("Hello " + String.join(" ", args));
	}
}
