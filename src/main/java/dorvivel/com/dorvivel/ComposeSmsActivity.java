package dorvivel.com.dorvivel;

public class ComposeSmsActivity {
}
