package dortatro.cardpayment.kiscom;

public class Kis2000Command {	
	public static final long BARCODE_SYMBOLOGY		=  110;	// 바코드 종류
	public static final long BARCODE_HEIGHT			=  120;	// 바코드 세로길이
	public static final long BARCODE_WIDTH			=    2;	// 바코드 가로길이
	public static final long BARCODE_ALIGNMENT		=   -1;	// 바코드 왼쪽정렬
	public static final long BARCODE_TEXTPOSITION	=  -13;	// 출력될 문자열의 위치
	public static final long BITMAP_ALIGNMENT		=   -1;	// Bitmap 왼쪽정렬
	
	
	public static final char[] PRINT_DOUBLE_WIDTH			= {0x1B, '|', '2', 'C'};	/* 문자 2배 가로확대 */
	public static final char[] PRINT_DOUBLE_HEIGHT			= {0x1B, '|', '3', 'C'};	/* 문자 2배 세로확대 */
	public static final char[] PRINT_DOUBLE_WIDTH_HEIGHT	= {0x1B, '|', '4', 'C'};	/* 문자 2배 가로세로 확대 */
	public static final char[] PRINT_BOLD					= {0x1B, '|', 'b', 'C'};	/* Bold */
	public static final char[] PRINT_REVERSE   				= {0x1B, '|', 'r', 'v', 'C'};	/* Reverse */
	public static final char[] PRINT_ALIGNMENT_CENTER		= {0x1B, '|', 'c', 'A'};	/* Center */
	public static final char[] PRINT_ALIGNMENT_RIGHT		= {0x1B, '|', 'r', 'A'};	/* Right */
	public static final char[] PRINT_ALIGNMENT_LEFT			= {0x1B, '|', 'l', 'A'};	/* Default */
	public static final char[] PRINT_UNDERLINE				= {0x1B, '|', '1', 'u', 'C'}; /* Underline */
	public static final char[] PRINT_NORMAL					= {0x1B, '|', 'N'};	/* Normal -> (Reset) 모든설정 초기화 */
}
