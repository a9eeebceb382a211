package com.zenrelix.remote

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** MaterialTheme on the [NB] colours; the NB* composables below are its parts. */
@Composable
fun NetbarTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = lightColorScheme(
        primary = NB.brand,
        secondary = NB.blue,
        background = NB.background,
        surface = Color.White,
        onSurface = NB.ink,
        onSurfaceVariant = NB.secondary,
        outline = NB.border,
        error = NB.red
    ),
    content = content
)

/** White rounded card; the title row is left out when [title] is null. */
@Composable
fun NBCard(title: String? = null, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = Column(
    modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp))
        .border(1.dp, NB.border, RoundedCornerShape(14.dp)).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp)
) {
    if (title != null) Text(title, color = NB.ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    content()
}

/** Segmented tab or choice chip, filled with the brand colour while selected. */
@Composable
fun NBChoice(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) = Box(
    modifier.background(if (selected) NB.brand else Color.Transparent, RoundedCornerShape(8.dp))
        .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
    contentAlignment = Alignment.Center
) {
    Text(text, color = if (selected) Color.White else NB.secondary, fontSize = 14.sp, maxLines = 1)
}

/** Single-line text field with a placeholder; [password] masks the text. */
@Composable
fun NBInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    password: Boolean = false
) = OutlinedTextField(
    value,
    onValueChange,
    modifier,
    placeholder = { Text(placeholder, color = NB.hint) },
    singleLine = true,
    visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
    keyboardOptions = if (password) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
    shape = RoundedCornerShape(10.dp),
    colors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = NB.brand,
        unfocusedBorderColor = NB.border,
        focusedContainerColor = NB.input,
        unfocusedContainerColor = NB.input
    )
)

/** Primary button in the brand colour. */
@Composable
fun NBButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) = Button(
    onClick,
    modifier,
    enabled,
    shape = RoundedCornerShape(10.dp),
    colors = ButtonDefaults.buttonColors(containerColor = NB.brand, contentColor = Color.White)
) { Text(text, fontSize = 15.sp, maxLines = 1) }

/** Secondary outlined button. */
@Composable
fun NBGhost(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onTap: () -> Unit) = OutlinedButton(
    onTap,
    modifier,
    enabled,
    shape = RoundedCornerShape(10.dp),
    colors = ButtonDefaults.outlinedButtonColors(contentColor = NB.brand),
    border = BorderStroke(1.dp, if (enabled) NB.brand.copy(.5f) else NB.border)
) { Text(text, fontSize = 14.sp, maxLines = 1) }

/** Header above the login form. */
@Composable
fun NBBanner() = Row(
    Modifier.fillMaxWidth().background(NB.brand).padding(horizontal = 20.dp, vertical = 28.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    Symbol(AppSymbol.Display, Color.White, Modifier.size(36.dp))
    Column {
        Text("企业远程协助", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("登录后连接分管的企业电脑", color = Color.White.copy(.8f), fontSize = 13.sp)
    }
}
